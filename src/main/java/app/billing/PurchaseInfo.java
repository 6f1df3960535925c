/*
 * Holds a purchase's raw data string, kept as given, plus the order id, product id, payload and
 * token that parseJson reads from JSON. The opt getters return an empty string for missing keys,
 * so only text that is not a JSON object throws.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo
{
    public String data;
    public String orderId;
    public String token;
    public String productId;
    public String developerPayload;

    public PurchaseInfo(String data) {
        this.data = data;
    }

    public void parseJson (String jsonPurchaseInfo) throws JSONException {
        JSONObject obj = new JSONObject(jsonPurchaseInfo);
        orderId = obj.optString("orderId");
        obj.optString("packageName");
        productId = obj.optString("productId");
        obj.optLong("purchaseTime");
        obj.optInt("purchaseState");
        developerPayload = obj.optString("developerPayload");
        // "token" falls back to "purchaseToken"
        token = obj.optString("token", obj.optString("purchaseToken"));
        obj.optBoolean("autoRenewing");
        obj.optBoolean("autoRenewing");
    }
}
