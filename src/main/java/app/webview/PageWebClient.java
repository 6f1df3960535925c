/*
 * Web view client that lets its base client handle each event and also passes URL loads, page
 * starts and page finishes to a BridgeWebView. For URL loading the base client decides first, and
 * the BridgeWebView is asked only when the base returns false. The login and HTTP auth overrides
 * only call through to the base.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

public class PageWebClient extends BaseWebViewClient {
    /**
     * Receives the page events. The separate webView constructor argument goes only to the base
     * client.
     */
    public final BridgeWebView pageCallback;

    public PageWebClient(BridgeWebView pageCallback, Context context, String hostName, WebAppBridge bridge, BridgeWebView webView) {
        super(context, hostName, bridge, webView);
        this.pageCallback = pageCallback;
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = super.shouldOverrideUrlLoading(view,url);
        if (result)
            return result;
        return pageCallback.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageCallback.onPageFinished(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // pageCallback hears of the start before the base start handling runs.
        pageCallback.onPageStarted(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
}
