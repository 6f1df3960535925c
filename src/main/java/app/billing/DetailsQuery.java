/*
 * Fetches the store's details for one in-app product and turns any refusal or failure into a
 * BillingException. submit gives a DetailsTask a Handler on the caller's Looper and starts the
 * task on a new thread. The task calls getDetails there, which makes the blocking store call, and
 * posts the result back through that Handler.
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
 * Asks the store for in-app product details. Each task runs on its own thread and answers on the
 * Looper it was submitted with.
 */
public class DetailsQuery {
    public interface DetailsListener {
        void onProduct(ProductDetails product, BillingException error);
    }

    public final IInAppBillingService service;
    public final String packageName;

    public DetailsQuery(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    /**
     * The handler is set before the thread starts because the task's run posts through it.
     */
    public void submit(DetailsTask task, Looper looper) {
        task.handler = new Handler(looper);
        new Thread(task).start();
    }

    /**
     * Asks for a single id with API version 3 and type "inapp", then parses only the first entry
     * of DETAILS_LIST. A RemoteException becomes SystemException -2 and unparsable JSON becomes
     * -1; any non-zero response code is thrown as it is.
     */
    public ProductDetails getDetails(String productId) throws BillingException {
        Bundle query = new Bundle();
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(productId);
        query.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle reply;
        try {
            reply = service.getSkuDetails(3, packageName, "inapp", query);
        } catch (RemoteException e) {
            throw new SystemException(-2);
        }
        int response = reply.getInt("RESPONSE_CODE");
        ArrayList<String> details = reply.getStringArrayList("DETAILS_LIST");
        // An unknown product gives an empty list: 4 is the store's "item unavailable".
        if (response != 0 || details == null || details.isEmpty()) {
            throw new ResponseException(response != 0 ? response : 4, "Product not available");
        }
        ProductDetails product = new ProductDetails();
        try {
            product.parseJson(details.get(0));
        } catch (JSONException e) {
            throw new SystemException(-1);
        }
        return product;
    }
}
