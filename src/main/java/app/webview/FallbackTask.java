/*
 * Retry action for FallbackLoginCallback.onError that repeats the session check with the
 * callback's stored session, group and listener. That listener is the same callback, so a further
 * error shows the retry again.
 */
package app.webview;

public class FallbackTask implements Runnable {

    private final FallbackLoginCallback callback;
    private final app.session.LoginCallback listener;

    public FallbackTask(FallbackLoginCallback callback, app.session.LoginCallback listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void run() {
        FallbackLoginCallback callback = this.callback;
        callback.sessionManager.checkLogin(callback.activity.getApplicationContext(), this.callback.groupInfo, listener);
    }
}
