/*
 * Volley image request for the header picture that sends a caller-given User-Agent with the
 * download.
 */
package app.webview;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class HeaderImageRequest extends com.android.volley.toolbox.ImageRequest {
    private final String userAgent;

    public HeaderImageRequest(LaunchActivity activity, String url, com.android.volley.Response.Listener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, com.android.volley.Response.ErrorListener errorListener, String userAgent) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.userAgent = userAgent;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        return headers;
    }
}
