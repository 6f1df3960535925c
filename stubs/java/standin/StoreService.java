// Stand-in for the app store's billing service, which can't be had here. It answers unpaid:
// product details from PRODUCTS, no owned purchases, and a purchase flow answered as cancelled
// (answerCode and answer are what its buy screen returns). Only a test's own call may set another answer.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreService extends Service {
    public static final Map<String, String> PRODUCTS = new LinkedHashMap<String, String>();
    static {
        PRODUCTS.put("course.full", "{\"productId\":\"course.full\",\"type\":\"inapp\",\"title\":\"Full course\","
                + "\"description\":\"All modules of the course\",\"price\":\"EUR 9.99\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\"}");
    }
    public static int answerCode = Activity.RESULT_CANCELED;
    public static Intent answer = new Intent().putExtra("RESPONSE_CODE", 1);

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // Type, API version and package are ignored: each request is answered from PRODUCTS
            // alone.
            ArrayList<String> details = new ArrayList<String>();
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (PRODUCTS.containsKey(id)) details.add(PRODUCTS.get(id));
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent buy = new Intent("standin.store.BUY").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The continuation token is ignored and none is returned, so every query gets one
            // empty page.
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // The same code for any token; nothing is consumed.
            return 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
