/*
 * Last callback in the login chain from LaunchActivity.applyConfig. A successful login leads to
 * the header download and navigation, and a failed one to the web fragment. An error shows a retry
 * screen whose action repeats the login with this callback.
 */
package app.webview;

import app.config2.GroupInfo;
import app.session.SessionManager;

public class LoginCallback implements app.session.LoginCallback {
    final LaunchActivity activity;
    final SessionManager sessionManager;
    final GroupInfo groupInfo;

    public LoginCallback(LaunchActivity activity, SessionManager sessionManager, GroupInfo groupInfo) {
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.groupInfo = groupInfo;
    }

    @Override
    public void onLoginResult(boolean status) {
        if (status) {
            activity.showHeaderThenNavigate();
        } else {
            activity.showWebFragment();
        }
    }

    @Override
    public void onError(int error) {
        activity.showNetworkError(new LoginErrorTask(this, this));
    }
}
