/*
 * Retry button listener that runs the retry action and then shows the splash again through
 * showOverlay.
 */
package app.webview;

import android.view.View;

public class RetryClickListener implements android.view.View.OnClickListener {
    private final LaunchActivity activity;
    private final Runnable retryAction;

    public RetryClickListener(LaunchActivity activity, Runnable action) {
        this.activity = activity;
        this.retryAction = action;
    }

    @Override
    public void onClick(View arg0) {
        retryAction.run();
        activity.showOverlay(activity.splashContainer);
    }
}
