package app.config2;

import android.content.Context;

import java.net.URI;

/**
 * A request address.
 */
public class UrlBuilder {
    public URI uri;

    public UrlBuilder(URI uri) {
        this.uri = uri;
    }

    /** Null when the url is not a valid URI. */
    public static UrlBuilder create(String url, Context context) {
        try {
            return new UrlBuilder(new URI(url));
        } catch (Exception e) {
            return null;
        }
    }

    /** Appends each "key=value" to the url's query, after '?' or '&' as the url needs. */
    public static String appendParams(String url, String... params) {
        StringBuilder b = new StringBuilder(url);
        for (String param : params) {
            b.append(b.indexOf("?") < 0 ? '?' : '&').append(param);
        }
        return b.toString();
    }
}
