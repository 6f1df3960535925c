/*
 * Button handler for the load-error dialog: it dismisses the dialog and sends a new load request
 * through the owning fragment's loadDocument.
 */
package app.player.control;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final SlideViewerFragment owner;

    public RetryClickListener(SlideViewerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.loadDocument();
    }
}
