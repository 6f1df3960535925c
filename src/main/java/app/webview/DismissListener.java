/*
 * Dialog button listener that dismisses the dialog it was clicked in; the AskForumDialog argument
 * is not stored.
 */
package app.webview;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(AskForumDialog dlg) {

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
