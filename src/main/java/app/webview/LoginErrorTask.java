/*
 * Retry action for LoginCallback.onError that repeats the login with the stored activity context,
 * group and listener. That listener is the same callback, so a further error shows the retry
 * again.
 */
package app.webview;

public class LoginErrorTask implements Runnable {
    private final LoginCallback callback;
    private final app.session.LoginCallback listener;

    public LoginErrorTask(LoginCallback callback, app.session.LoginCallback listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void run() {
        LoginCallback callback = this.callback;
        callback.sessionManager.login(callback.activity.getApplicationContext(), this.callback.groupInfo, this.listener);
    }
}
