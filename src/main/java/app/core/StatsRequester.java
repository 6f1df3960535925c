/*
 * Builds a statistics request URL from a group's mobile URL and a message, then queues it as an
 * XML load task that reports to the given listener. A single message adds query parameters one
 * after another, and each is added only when the one before it was. A multiple message instead
 * appends a comma-separated slides list. One shared instance is created when the class loads.
 */
package app.core;

import android.content.Context;

import app.config2.GroupInfo;
import app.config2.Message2;
import app.config2.MessageBase;
import app.config2.MessageList;
import app.config2.UrlBuilder;
import app.image2.LoadHandler;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.util.StringUtil;

import java.util.Locale;

public class StatsRequester
{

    public StatsRequester()
    {
    }

    /**
     * A null messageBase returns early and queues nothing.
     */
    public void send(Context context, GroupInfo groupInfo, MessageBase messageBase, String compType, LoadListener loadListener)
    {
        if(messageBase == null)
        {
            return;
        }
        // The value stored in loadTask.level. It is the depth of the single-message chain reached
        // (1 to 6), or 7 for a multiple message.
        int level = 0;
        // With no positive group and a single message, this URL is sent unchanged at level 0.
        String url = groupInfo.mobileUrl;
        int group = messageBase.group;
        // Only this branch opens the query string with '?', so the slides step below uses the same
        // group test to choose '&' or '?'.
        if(group > 0)
        {
            level = 1;
            url = String.format(Locale.ENGLISH, "%s?group=%d", new Object[] {
                url, Integer.valueOf(group)
            });
            // For a single message, only the fields of the message at index 0 are read.
            if(!messageBase.isMultiple())
            {
                Message2 message = messageBase.getMessage(0);
                int event = message.eventType;
                if(event > 0)
                {
                    level = 2;
                    url = String.format(Locale.ENGLISH, "%s&event=%d", new Object[] {
                        url, Integer.valueOf(event)
                    });
                    // The ctype test reads getType from messageBase, while the value appended is
                    // the type field of the first message.
                    if(messageBase.getType() > 0)
                    {
                        level = 3;
                        url = String.format(Locale.ENGLISH, "%s&ctype=%d", new Object[] {
                            url, Integer.valueOf(message.type)
                        });
                        int conf = message.confType;
                        if(conf > 0)
                        {
                            level = 4;
                            url = String.format(Locale.ENGLISH, "%s&conf=%d", new Object[] {
                                url, Integer.valueOf(conf)
                            });
                            int module = message.moduleType;
                            if(module > 0)
                            {
                                level = 5;
                                url = String.format(Locale.ENGLISH, "%s&module=%d", new Object[] {
                                    url, Integer.valueOf(module)
                                });
                                // Worked example: group 3, event 2, type 1, conf 4, module 5 and
                                // compType "a" give
                                // url?group=3&event=2&ctype=1&conf=4&module=5&comptype=a at level
                                // 6.
                                if(compType != null)
                                {
                                    level = 6;
                                    url = String.format(Locale.ENGLISH, "%s&comptype=%s", new Object[] {
                                        url, compType
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
        // A multiple message keeps any group parameter added above but never enters the
        // single-message chain, because that block only runs when isMultiple is false.
        if(messageBase.isMultiple())
        {
            // The cast relies on isMultiple being true only for MessageList objects.
            MessageList messageList = (MessageList)messageBase;
            String slides = "";
            int count = messageList.messages.size();
            for(int index = 0; index < count; index++)
            {
                int extra = messageList.getMessage(index).extra;
                // Only positive extra values are listed: extras 4, 0 and 9 give "4,9". When none
                // are positive, slides stays empty but the slides parameter is still added.
                if(extra > 0)
                {
                    slides = StringUtil.builder(slides).append(slides.isEmpty() ? "" : ",").append(String.valueOf(extra)).toString();
                }
            }

            url = String.format(Locale.ENGLISH, group > 0 ? "%s&slides=%s" : "%s?slides=%s", new Object[] {
                url, slides
            });
            // Replaces the level 1 set for a positive group.
            level = 7;
            if(compType != null)
            {
                url = String.format(Locale.ENGLISH, "%s&comptype=%s", new Object[] {
                    url, compType
                });
            }
        }
        // The URL passes through UrlBuilder.create with the context before the task uses it, and
        // the listener is wrapped in a LoadHandler.
        LoadTask loadTask = new LoadTask(context, groupInfo, UrlBuilder.create(url, context), new LoadHandler(loadListener));
        loadTask.dataType = "xml";
        loadTask.level = level;
        // Hands the task to the shared RequestQueue instead of loading it here.
        RequestQueue.getInstance().enqueue(loadTask);
    }

    /**
     * Returns the object made in the static initializer, so no instance is created here.
     */
    public static synchronized StatsRequester getInstance()
    {
        return instance;
    }

    public static StatsRequester instance;

    static 
    {
        instance = new StatsRequester();
    }
}
