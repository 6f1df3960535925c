/*
 * Handles the server's reply to the Buy button's init request. The returned token is kept on the
 * fragment and passed to launchPurchaseFlow together with the product's id, its type and the
 * dialog's requestCode. The purchase result then comes back through the fragment's
 * onActivityResult. A null or empty token, a server failure or a launch failure reports an error
 * and dismisses the dialog.
 */
package app.billing.web;

import app.billing.BillingException;
import app.billing.OrderVerifier;
import app.billing.ResponseException;

public class ProductCallback implements OrderVerifier.ResultCallback {
    public final PurchaseDialogFragment activity;

    public ProductCallback(PurchaseDialogFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(BillingException error) {
        activity.listener.onError(error);
        activity.getDialog().dismiss();
    }
    @Override
    public void onSuccess(String message, String token) {
        activity.token = token;
        if (token == null || token.isEmpty()) {
            activity.listener.onError(new ResponseException(9996, ""));
            activity.getDialog().dismiss();
            return;
        }
        try {
            activity.purchaseApi.launchPurchaseFlow(activity.getActivity(), activity.product.productId, activity.product.type, activity.requestCode, token);
        } catch (BillingException error) {
            activity.listener.onError(error);
            activity.getDialog().dismiss();
        }
    }
}
