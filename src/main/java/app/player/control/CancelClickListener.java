/*
 * Button handler for the viewer's load-error dialog: it dismisses the dialog, then tells the
 * owning fragment's ViewerListener, if one is attached, that the viewer closed.
 */
package app.player.control;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final SlideViewerFragment owner;

    public CancelClickListener(SlideViewerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SlideViewerFragment.ViewerListener listener;

        dialog.dismiss();

        listener = owner.listener;
        if (listener != null) {
            listener.onClosed();
        }
    }
}
