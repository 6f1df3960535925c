/*
 * Retry action for ConfigCallback.onGroupsFailed that fetches the config again on the same
 * activity with the same mode.
 */
package app.webview;

public class RetryTask implements Runnable {
    private final ConfigCallback callback;

    public RetryTask(ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.fetchConfig(callback.mode);
    }
}
