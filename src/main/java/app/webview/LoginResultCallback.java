/*
 * Turns a purchase dialog's outcome into a two-element status and message array, stores it as the
 * JavaScript callback's result and runs the callback once. Success sends an empty message, a
 * cancelled response sends "Cancel", and any other error sends the exception's message.
 */
package app.webview;

import app.billing.BillingException;
import app.billing.ResponseException;
import app.billing.web.PurchaseDialogFragment;

public class LoginResultCallback implements PurchaseDialogFragment.PurchaseListener {


    public LoginResultCallback(BaseWebActivity host, NativeCallbacks.JsCallback result) {
        this.result = result;
    }

    public final NativeCallbacks.JsCallback result;

    @Override
    public void onSuccess() {
        result.result = new String[]{"success", ""};
        result.run();
    }

    @Override
    public void onError(BillingException e) {
        // code 1 marks a request cancelled by the user
        if (e instanceof ResponseException && e.code == 1) {
            result.result = new String[]{"cancel", "Cancel"};
        } else {
            result.result = new String[]{"error", e.getMessage()};
        }
        result.run();
    }
}
