/*
 * First callback in the login chain built by LaunchActivity.applyConfig. A successful session
 * check goes straight to the header download and navigation. A failed check falls back to an
 * explicit login that reports to the wrapped callback. An error offers a retry of the session
 * check.
 */
package app.webview;

import app.config2.GroupInfo;
import app.session.SessionManager;

public class FallbackLoginCallback implements app.session.LoginCallback {

    final LaunchActivity activity;
    final SessionManager sessionManager;
    final GroupInfo groupInfo;
    private final app.session.LoginCallback callback;

    public FallbackLoginCallback(LaunchActivity activity, app.session.LoginCallback callback, SessionManager sessionManager, GroupInfo groupInfo) {
        this.activity = activity;
        this.callback = callback;
        this.sessionManager = sessionManager;
        this.groupInfo = groupInfo;
    }

    @Override
    public void onLoginResult(boolean status) {
        if (status) {
            activity.showHeaderThenNavigate();
        } else {
            // Uses the singleton session and activity.launchConfig, not the stored fields. When
            // login returns false the web fragment is shown here; when it returns true the outcome
            // is left to the wrapped callback.
            if (!SessionManager.getInstance().login(activity.getApplicationContext(), activity.launchConfig, callback)) {
                activity.showWebFragment();
            }
        }
    }

    @Override
    public void onError(int error) {
        activity.showNetworkError(new FallbackTask(this, this));
    }
}
