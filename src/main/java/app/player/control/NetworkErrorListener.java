/*
 * Load listener for an ask-forum request that acts only on failure and retry. An error restores
 * the dialog's form and shows a network error alert whose OK button dismisses the dialog. A retry
 * closes the dialog at once, and every other load event is ignored.
 */
package app.player.control;

import android.app.AlertDialog;
import android.view.View;

import com.norvivel.esaacademy.R;

import app.image2.LoadListener;
import app.image2.LoadTask;
import app.webview.AskForumDialog;
import app.webview.DismissListener;

public class NetworkErrorListener implements LoadListener {
    public final AskForumDialog dialog;

    public NetworkErrorListener(ForumDialogCallback forumDialogCallback, AskForumDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStarted(LoadTask task) {
    }

    @Override
    public void onComplete(LoadTask task) {
    }

    @Override
    public void onProgress(LoadTask task) {
    }

    @Override
    public void onDecoded(LoadTask task) {
    }

    @Override
    public void onCancelled(LoadTask task) {
    }

    @Override
    public void onError(LoadTask task) {
        // Hides the progress bar and re-enables input and submit, so the user can send again after
        // the alert.
        dialog.progressBar.setVisibility(View.GONE);
        dialog.inputField.setEnabled(true);
        dialog.submitButton.setEnabled(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
        builder.setMessage(R.string.error_network_msg).setPositiveButton("OK", new DismissListener(dialog));
        builder.show();
    }

    @Override
    public void onRetry(LoadTask task) {
        dialog.dismiss();
    }

    @Override
    public void onRejected(LoadTask task) {
    }
}
