/*
 * Host object for an ask-forum dialog, carrying the handler that opened it, the built forum URL
 * and the page index it concerns.
 */
package app.player.control;

import app.config2.UrlBuilder;
import app.webview.AskForumDialog;

public class ForumDialogCallback implements AskForumDialog.AskForumHost {
    public final ForumActionHandler handler;
    public final UrlBuilder url;
    public final int pageIndex;

    public ForumDialogCallback(ForumActionHandler handler, UrlBuilder url, int pageIndex) {
        this.handler = handler;
        this.url = url;
        this.pageIndex = pageIndex;
    }
}
