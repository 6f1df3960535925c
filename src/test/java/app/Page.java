package app;

import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.webview.BridgeWebView;

/** Plays a web page's part, which Robolectric's WebView does not run: it loads and calls native:// URLs. */
public final class Page {
    private static final Map<BridgeWebView, String> pages = new HashMap<>();

    private Page() {
    }

    /** The WebView engine's part: the page has loaded. */
    public static void loaded(BridgeWebView view, String url) {
        pages.put(view, url);
        view.bridge.onPageStarted(view, url, null);
        view.bridge.onPageFinished(view, url);
    }

    /** The WebView engine keeps the page's address while scripts run in it. */
    public static void onPage(BridgeWebView view) {
        shadowOf(view).pushEntryToHistory(pages.get(view));
    }

    /** The page calls native://method/id/args, its arguments a JSON array encoded twice; returns the last script run. */
    public static String call(BridgeWebView view, String method, long id, String json) throws Exception {
        onPage(view);
        String args = URLEncoder.encode(URLEncoder.encode(json, "UTF-8").replace("+", "%20"), "UTF-8");
        view.bridge.shouldOverrideUrlLoading(view, "native://" + method + "/" + id + "/" + args);
        Looping.idle(600);
        return shadowOf(view).getLastLoadedUrl();
    }
}
