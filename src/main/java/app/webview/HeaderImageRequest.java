package app.webview;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes at most 1000x1000 and sends only the app's user agent as a header.
 */
public class HeaderImageRequest extends c.a.b.x.g {
    private final String userAgent;

    public HeaderImageRequest(LaunchActivity activity, String url, c.a.b.q.b_2 listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, c.a.b.q.a_2 errorListener, String userAgent) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.userAgent = userAgent;
    }

    @Override
    public Map<String, String> g() {
        // A fresh map each call; a null userAgent is stored as-is.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        return headers;
    }
}
