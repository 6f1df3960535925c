/*
 * Click listener for the OK button of the network-error dialog. Its constructor and onClick do
 * nothing, so the dialog's own dismissal is the only effect.
 */
package app.webview;

import android.content.DialogInterface;

public class DismissListener2 implements android.content.DialogInterface.OnClickListener {

    public DismissListener2(LaunchActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }

}
