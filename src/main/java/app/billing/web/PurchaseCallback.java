/*
 * Handles the server's reply to committing a finished purchase. A failure ends the dialog with
 * that error. On success the committed purchase is consumed, and the consume result decides
 * between listener.onSuccess and onError.
 */
package app.billing.web;

import android.os.Looper;

import app.billing.BillingException;
import app.billing.OrderVerifier;
import app.billing.PurchaseFlow;
import app.billing.PurchaseInfo;

public class PurchaseCallback implements OrderVerifier.ResultCallback {
    public final PurchaseDialogFragment fragment;
    public final PurchaseInfo request;

    public PurchaseCallback(PurchaseDialogFragment activity, PurchaseInfo request) {
        this.fragment = activity;
        this.request = request;
    }

    @Override
    public void onFailure(BillingException e) {
        fragment.listener.onError(e);
        fragment.getDialog().dismiss();
    }

    @Override
    public void onSuccess(String token, String error) {
        final PurchaseDialogFragment localFragment = fragment;
        try {
            // The consume result is delivered on the looper of the thread that called onSuccess.
            // Every branch dismisses the dialog, including a BillingException thrown synchronously
            // by consumePurchase.
            fragment.purchaseApi.consumePurchase(request,
                    new PurchaseFlow.ConsumeListener() {
                        @Override
                        public void onConsumed(PurchaseInfo purchase, BillingException error) {
                            if (error == null) {
                                localFragment.listener.onSuccess();
                                localFragment.getDialog().dismiss();
                            } else {
                                localFragment.listener.onError(error);
                                localFragment.getDialog().dismiss();
                            }
                        }
                    }, Looper.myLooper());
        } catch (BillingException err) {
            fragment.listener.onError(err);
            fragment.getDialog().dismiss();
        }
    }
}
