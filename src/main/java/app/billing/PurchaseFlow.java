/*
 * Drives one in-app purchase against the store's billing service, always with API version 3.
 * launchPurchaseFlow asks for a buy intent and opens it for a result. The activity passes the
 * result it gets for that requestCode to handleActivityResult, which returns the parsed
 * PurchaseInfo or throws. consumePurchase then sends the purchase's token from a worker thread and
 * reports through ConsumeListener on the given Looper.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * The store's purchase flow: starts the store's buy screen, reads its answer, and consumes a
 * bought product.
 */
public class PurchaseFlow {
    public interface ConsumeListener {
        void onConsumed(PurchaseInfo purchase, BillingException error);
    }

    public final IInAppBillingService service;
    public final String packageName;

    public PurchaseFlow(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    /** The store's answer comes back to the activity's onActivityResult with requestCode. */
    public void launchPurchaseFlow(Activity activity, String sku, String type, int requestCode, String developerPayload) throws BillingException {
        // A non-zero store response is thrown as ResponseException before the intent is read. A
        // RemoteException or a failed intent start becomes SystemException -2.
        try {
            Bundle reply = service.getBuyIntent(3, packageName, sku, type, developerPayload);
            int response = reply.getInt("RESPONSE_CODE");
            if (response != 0) {
                throw new ResponseException(response, "Purchase not possible");
            }
            PendingIntent buyIntent = reply.getParcelable("BUY_INTENT");
            // The empty fill-in Intent and the three zero flag values leave the store's intent and
            // its flags as they are.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            throw new SystemException(-2);
        }
    }

    /** The bought purchase; a refusal gives ResponseException with the store's response code (1 when cancelled). */
    public PurchaseInfo handleActivityResult(int resultCode, Intent data) throws BillingException {
        // With no intent the response counts as 0, so resultCode alone decides. RESULT_CANCELED
        // with no data becomes code 1, while RESULT_OK with code 7 in the intent becomes code 7.
        int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            throw new ResponseException(response != 0 ? response : 1, "Purchase not completed");
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // The raw purchase data is both given to the constructor and parsed with parseJson; a
        // parse failure becomes SystemException -1.
        PurchaseInfo purchase = new PurchaseInfo(purchaseData);
        try {
            purchase.parseJson(purchaseData);
        } catch (JSONException e) {
            throw new SystemException(-1);
        }
        return purchase;
    }

    /** Consumes on a worker thread and answers on the given Looper. */
    public void consumePurchase(final PurchaseInfo purchase, final ConsumeListener listener, Looper looper) throws BillingException {
        // The Handler is made on the calling thread before the worker starts, so the listener runs
        // on looper whatever the outcome.
        final Handler handler = new Handler(looper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingException error = null;
                try {
                    // 0 means consumed and the listener gets the same purchase with a null error.
                    // Any other code is passed on as ResponseException, and a RemoteException as
                    // SystemException -2.
                    int response = service.consumePurchase(3, packageName, purchase.token);
                    if (response != 0) {
                        error = new ResponseException(response, "Consume failed");
                    }
                } catch (RemoteException e) {
                    error = new SystemException(-2);
                }
                final BillingException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumed(purchase, failure);
                    }
                });
            }
        }).start();
    }
}
