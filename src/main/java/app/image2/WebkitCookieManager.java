package app.image2;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie manager that acts as a java.net CookieManager but interacts with an
 * android.webkit CookieManager under the hood.  Allows transfer of cookies
 * from Java to WebKit.
 */
public class WebkitCookieManager extends CookieManager {

    public android.webkit.CookieManager webManager;

    public WebkitCookieManager(android.webkit.CookieManager manager,
                        CookiePolicy policy) {
        super(null, policy);
        webManager = manager;
    }

    @Override
    public Map<String, List<String>> get(URI uri,
                                         Map<String, List<String>> requestHeaders) {
        if ((uri == null) || (requestHeaders == null)) {
            throw new IllegalArgumentException("Argument is null");
        }

        // Apply any local cookies to the request.
        Map<String, List<String>> res = new HashMap<String, List<String>>();
        // If we have any local cookies for this URI then attach them to the request.
        String value = webManager.getCookie(uri.toString());

        if (value != null) {
            res.put("Cookie", Arrays.asList(value));
        }

        return res;
    }

    @Override
    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if ((uri == null) || (responseHeaders == null)) {
            return;
        }

        String url = uri.toString();

        for (String headerKey : responseHeaders.keySet()) {
            if ((headerKey == null) ||
                    (!headerKey.equalsIgnoreCase("Set-Cookie2") &&
                            !headerKey.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }
            for (String headerValue : responseHeaders.get(headerKey)) {
                webManager.setCookie(url, headerValue);
            }
        }
    }
}
