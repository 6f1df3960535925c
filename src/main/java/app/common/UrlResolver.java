package app.common;

import android.content.Context;
import android.net.Uri;

/**
 * A web page address for the app's web views.
 */
public class UrlResolver {
    public Uri url;

    public UrlResolver(Uri url) {
        this.url = url;
    }

    public static UrlResolver resolve(String url, Context context) {
        return new UrlResolver(Uri.parse(url));
    }
}
