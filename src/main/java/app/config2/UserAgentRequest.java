/*
 * A Volley JsonObjectRequest whose headers are replaced by a single User-Agent, given at
 * construction.
 */
package app.config2;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request that sends the app's User-Agent.
 */
public class UserAgentRequest extends JsonObjectRequest {
    public String userAgent;

    public UserAgentRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, String userAgent) {
        super(method, url, body, listener, errorListener);
        this.userAgent = userAgent;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Builds a fresh map on each call holding only User-Agent, so this request sends no other
        // header from this method.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        return headers;
    }
}
