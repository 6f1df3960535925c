/*
 * Parses product details JSON into five string fields. getString and getLong throw JSONException
 * for any missing key, including the price micros and currency code that are only checked, so a
 * partial parse leaves later fields unchanged.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails
{
    public String productId;
    public String description;
    public String price;
    public String title;
    public String type;

    public void parseJson (String jsonDetails) throws JSONException {
        JSONObject obj = new JSONObject(jsonDetails);
        productId = obj.getString("productId");
        description = obj.getString("description");
        price = obj.getString("price");
        title = obj.getString("title");
        obj.getLong ("price_amount_micros");
        obj.getString ("price_currency_code");
        type = obj.getString ("type");
    }
}
