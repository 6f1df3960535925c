/*
 * Lists the in-app purchases the store returns for this package, with one getPurchases call (API
 * version 3, null continuation token) on a new thread. Entries that parse are gathered. A single
 * post to the given Looper then hands each one to onPurchase and finishes with onComplete. A store
 * error, a missing list or a RemoteException leaves the list empty, so the listener then hears
 * only onComplete.
 */
package app.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Reads the in-app purchases the store holds for this user on a worker thread, then reports each
 * one and the end of the list on the given Looper.
 */
public class PurchaseLoader {
    public interface PurchaseListener {
        void onComplete();
        void onPurchase(PurchaseInfo purchase);
        void onFailure(PurchaseInfo purchase, BillingException error);
    }

    public final IInAppBillingService service;
    public final String packageName;

    public PurchaseLoader(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    public void load(final PurchaseListener listener, Looper looper) {
        final Handler handler = new Handler(looper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled only on the worker thread and read only inside the later post, so the
                // listener thread never sees it while it grows.
                final ArrayList<PurchaseInfo> owned = new ArrayList<PurchaseInfo>();
                try {
                    Bundle reply = service.getPurchases(3, packageName, "inapp", null);
                    ArrayList<String> list = reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Without a readable list the dialog goes on as if nothing were owned.
                    if (reply.getInt("RESPONSE_CODE") == 0 && list != null) {
                        for (String data : list) {
                            PurchaseInfo purchase = new PurchaseInfo(data);
                            // An entry whose JSON does not parse is dropped on its own; the rest
                            // of the list is still read.
                            try {
                                purchase.parseJson(data);
                                owned.add(purchase);
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (RemoteException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every purchase is delivered before onComplete, so a listener can gather
                        // them and act once the list ends.
                        for (PurchaseInfo purchase : owned) {
                            listener.onPurchase(purchase);
                        }
                        listener.onComplete();
                    }
                });
            }
        }).start();
    }
}
