/*
 * Reports a login validation to a JavaScript callback as "success", "invalid" or "network". An
 * invalid login also finishes host after the callback runs, while a network error leaves host
 * open.
 */
package app.webview;

import app.session.LoginCallback;

public class ValidationCallback implements LoginCallback {
    public final BaseWebActivity host;

    public final NativeCallbacks.JsCallback result;

    public ValidationCallback(BaseWebActivity host, NativeCallbacks.JsCallback result) {
        this.host = host;
        this.result = result;
    }

    @Override
    public void onLoginResult(boolean success) {
        if (success) {
            result.result = "success";
            result.run();
        } else {
            result.result = "invalid";
            result.run();
            host.finishWithResult();
        }
    }

    @Override
    public void onError(int errorCode) {
        result.result = "network";
        result.run();
    }
}
