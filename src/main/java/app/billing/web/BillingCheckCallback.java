/*
 * Reacts to the check of existing purchases that starts once the billing service connects. A
 * purchase or failure reported for the dialog's own productId ends the dialog through its
 * listener, and purchases of other products are ignored. When the check completes, a DetailsTask
 * is submitted on the current thread's looper to fetch the product's details into LoadCallback.
 */
package app.billing.web;

import android.os.Looper;

import app.billing.BillingException;
import app.billing.DetailsTask;
import app.billing.PurchaseInfo;
import app.billing.PurchaseLoader;

public class BillingCheckCallback implements PurchaseLoader.PurchaseListener {
    public final PurchaseDialogFragment fragment;

    public BillingCheckCallback (PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onComplete() {
        final PurchaseDialogFragment page = fragment;
        fragment.billingClient.submit(new DetailsTask(fragment.billingClient, fragment.productId, new LoadCallback(page)), Looper.myLooper());
    }

    @Override
    public void onPurchase(PurchaseInfo purchase) {
        if (purchase.productId.equals(fragment.productId)) {
            fragment.listener.onSuccess();
            fragment.getDialog().dismiss();
        }
    }

    @Override
    public void onFailure(PurchaseInfo purchase, BillingException error) {
        if (purchase.productId.equals(fragment.productId)) {
            fragment.listener.onError(error);
            fragment.getDialog().dismiss();
        }
    }
}
