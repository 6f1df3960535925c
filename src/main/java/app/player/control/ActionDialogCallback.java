/*
 * Pairs a forum action handler with the widget whose slide info dialog is open, acting as that
 * dialog's listener.
 */
package app.player.control;

import app.model.Widget;
import app.webview.SlideInfoDialog;

public class ActionDialogCallback implements SlideInfoDialog.SlideInfoListener {
    public final Widget widget;
    public final ForumActionHandler handler;

    public ActionDialogCallback(ForumActionHandler handler, Widget widget) {
        this.handler = handler;
        this.widget = widget;
    }
}
