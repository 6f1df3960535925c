/*
 * Turns viewer events into dialogs. Selecting an item opens a slide info dialog, and a page change
 * opens an ask-forum dialog aimed at a URL built from the event's fields. Each dialog gets a small
 * callback object that holds this handler plus the context it needs, and subclasses supply the
 * remaining viewer methods.
 */
package app.player.control;

import android.app.Activity;

import app.config2.GroupInfo;
import app.config2.Message2;
import app.config2.UrlBuilder;
import app.model.DatedItem;
import app.model.Thumbnail;
import app.model.Widget;
import app.webview.AskForumDialog;
import app.webview.SlideInfoDialog;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class ForumActionHandler implements SlideViewerFragment.ViewerListener {
    public Activity activity = null;
    public GroupInfo callback;

    public ForumActionHandler(Activity activity, GroupInfo callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(DatedItem item, Thumbnail thumb, Widget widget) {
        SlideInfoDialog dlg = new SlideInfoDialog(activity, item, thumb, new ActionDialogCallback(this, widget));
        dlg.show();
    }

    @Override
    public void onPageChanged(Message2 eventInfo, int pageIndex) {
        try {
            // A malformed result lands in the catch below, and then no dialog is shown.
            UrlBuilder url = new UrlBuilder(new URI(callback.buildUrl(activity, "type=askforum",
                    "group=" + eventInfo.group,
                    "event=" + eventInfo.eventType,
                    "conf=" + eventInfo.confType,
                    "module=" + eventInfo.moduleType)));

            AskForumDialog dlg = new AskForumDialog(activity, new ForumDialogCallback(this, url, pageIndex));
            dlg.show();
        } catch (URISyntaxException e) {
        }
    }
}
