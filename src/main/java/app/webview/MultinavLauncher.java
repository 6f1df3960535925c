/*
 * Starts MultinavActivity with the activity's config, request code 8 and the launch intent's data.
 * Its result returns to the code-8 branch of onActivityResult.
 */
package app.webview;

import com.dallania.ui.MultinavActivity;

public class MultinavLauncher implements Runnable {
    private final LaunchActivity activity;

    public MultinavLauncher(LaunchActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        // A second run before any activity result, when MultinavActivity is already recorded,
        // starts nothing.
        if (activity.lastActivityClass != MultinavActivity.class) {
            BaseActivity action = new MultinavActivity();
            action.startActivityWithSession(activity, activity.launchConfig, 8, null, activity.getIntent().getData());
            activity.lastActivityClass = MultinavActivity.class;
        }
    }
}
