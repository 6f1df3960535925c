/*
 * Click listener that closes the capture activity it was built with by calling finish on it.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.ZxingCaptureActivity;

public class FinishClickListener2 implements android.view.View.OnClickListener {

    public final ZxingCaptureActivity activity;

    public FinishClickListener2(ZxingCaptureActivity zxingCaptureActivity) {
        this.activity = zxingCaptureActivity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
