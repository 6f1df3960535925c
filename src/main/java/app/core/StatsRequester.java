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

/**
 * Builds a stats URL from the group and its messages and queues an XML load for it.
 */
public class StatsRequester
{

    public StatsRequester()
    {
    }

    /**
     * A null messagebase returns early and queues nothing.
     */
    public void send(Context context, GroupInfo groupinfo, MessageBase messagebase, String s, LoadListener loadlistener)
    {
        if(messagebase == null)
        {
            return;
        }
        // The value stored in loadtask.type. It is the depth of the single-message chain reached
        // (1 to 6), or 7 for a multiple message.
        int i = 0;
        String s1 = groupinfo.mobileUrl;
        int j = messagebase.group;
        // Each nested parameter is added only when its parent was added. A value of zero or less
        // stops the chain at that point.
        if(j > 0)
        {
            i = 1;
            s1 = String.format(Locale.ENGLISH, "%s?group=%d", new Object[] {
                s1, Integer.valueOf(j)
            });
            // Example: group 3, eventType 5, getType() > 0, type 2, confType 0 gives
            // "url?group=3&event=5&ctype=2", with type 3.
            if(!messagebase.isMultiple())
            {
                Message2 message = messagebase.getMessage(0);
                int k = message.eventType;
                if(k > 0)
                {
                    i = 2;
                    s1 = String.format(Locale.ENGLISH, "%s&event=%d", new Object[] {
                        s1, Integer.valueOf(k)
                    });
                    // The guard checks the base type, but the value written comes from
                    // message.type.
                    if(messagebase.getType() > 0)
                    {
                        i = 3;
                        s1 = String.format(Locale.ENGLISH, "%s&ctype=%d", new Object[] {
                            s1, Integer.valueOf(message.type)
                        });
                        int l = message.confType;
                        if(l > 0)
                        {
                            i = 4;
                            s1 = String.format(Locale.ENGLISH, "%s&conf=%d", new Object[] {
                                s1, Integer.valueOf(l)
                            });
                            int i1 = message.moduleType;
                            if(i1 > 0)
                            {
                                i = 5;
                                s1 = String.format(Locale.ENGLISH, "%s&module=%d", new Object[] {
                                    s1, Integer.valueOf(i1)
                                });
                                // Comptype is added only when every earlier parameter was present.
                                if(s != null)
                                {
                                    i = 6;
                                    s1 = String.format(Locale.ENGLISH, "%s&comptype=%s", new Object[] {
                                        s1, s
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
        // Replaces the chain depth with 7, whatever the group value was.
        if(messagebase.isMultiple())
        {
            // Assumes that isMultiple() is true only for a MessageList; any other class throws
            // ClassCastException here.
            MessageList messagelist = (MessageList)messagebase;
            String s2 = "";
            int j1 = messagelist.messages.size();
            for(int k1 = 0; k1 < j1; k1++)
            {
                int l1 = messagelist.getMessage(k1).extra;
                if(l1 > 0)
                {
                    // Only positive extras are kept, joined with commas. For extras 4, 0 and 9 the
                    // result is "4,9".
                    s2 = StringUtil.builder(s2).append(s2.isEmpty() ? "" : ",").append(String.valueOf(l1)).toString();
                }
            }

            // When no extra is positive, the parameter is still sent, but with an empty value.
            s1 = String.format(Locale.ENGLISH, j > 0 ? "%s&slides=%s" : "%s?slides=%s", new Object[] {
                s1, s2
            });
            i = 7;
            if(s != null)
            {
                s1 = String.format(Locale.ENGLISH, "%s&comptype=%s", new Object[] {
                    s1, s
                });
            }
        }
        // Locale.ENGLISH in the formats above keeps the numbers in ASCII digits whatever the
        // device locale.
        LoadTask loadtask = new LoadTask(context, groupinfo, UrlBuilder.create(s1, context), new LoadHandler(loadlistener));
        loadtask.dataType = "xml";
        loadtask.type = i;
        RequestQueue.getInstance().enqueue(loadtask);
    }

    /**
     * Returns the instance built in the static initializer, so no instance is created lazily here.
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
