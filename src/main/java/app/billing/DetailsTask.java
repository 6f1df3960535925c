/*
 * Runnable that DetailsQuery.submit starts on its own thread. It calls getDetails once and posts
 * the outcome through handler, so the listener runs on the submitter's Looper.
 */
package app.billing;

import android.os.Handler;

/**
 * Reads one product's details and hands them, or the error, to the listener on the handler's
 * thread.
 */
public class DetailsTask implements Runnable {
    public final DetailsQuery query;
    public final String productId;
    public final DetailsQuery.DetailsListener listener;
    /**
     * Set by DetailsQuery.submit before the thread starts; run uses it without a check, so the
     * task has to go through submit.
     */
    public Handler handler;

    public DetailsTask(DetailsQuery query, String productId, DetailsQuery.DetailsListener listener) {
        this.query = query;
        this.productId = productId;
        this.listener = listener;
    }

    @Override
    public void run() {
        ProductDetails product = null;
        BillingException error = null;
        try {
            product = query.getDetails(productId);
        } catch (BillingException e) {
            error = e;
        }
        // When getDetails returns or throws a BillingException, exactly one of result and failure
        // is non-null.
        final ProductDetails result = product;
        final BillingException failure = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProduct(result, failure);
            }
        });
    }
}
