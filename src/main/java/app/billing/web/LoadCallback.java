/*
 * Receives the product details fetched for the dialog. On success it stores them, and only if the
 * page has already loaded does it end the spinner and push them into the page; otherwise
 * onPageFinished pushes them later. Any error ends the dialog.
 */
package app.billing.web;

import app.billing.BillingException;
import app.billing.DetailsQuery;
import app.billing.ProductDetails;

public class LoadCallback implements DetailsQuery.DetailsListener {
    public final PurchaseDialogFragment fragment;

    public LoadCallback(PurchaseDialogFragment page) {
        this.fragment = page;
    }

    public void onProduct(ProductDetails pr, BillingException error) {
        if (error == null) {
            fragment.product = pr;
            if (!fragment.loading) {
                fragment.setLoading(false);
                fragment.pushProductToPage();
            }
        } else {
            fragment.listener.onError(error);
            fragment.getDialog().dismiss();
        }
    }
}
