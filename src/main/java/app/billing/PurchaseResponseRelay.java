/*
 * commitPurchase uses this listener; it passes each server response, with the verifier and
 * callback fixed at construction, to OrderVerifier.handleResult, which picks onSuccess or
 * onFailure.
 */
package app.billing;

public class PurchaseResponseRelay implements OrderVerifier.ResponseListener {
    public final OrderVerifier verifier;
    public final OrderVerifier.ResultCallback callback;

    public PurchaseResponseRelay(OrderVerifier verifier, OrderVerifier.ResultCallback callback) {
        this.verifier = verifier;
        this.callback = callback;
    }

    @Override
    public void onResponse(OrderVerifier.ServerResponse response) {
        OrderVerifier.handleResult(verifier, callback, response);
    }
}
