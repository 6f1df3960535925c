package app.webview;

import android.net.Uri;
import android.webkit.WebView;

import app.session.LoginCallback;

/**
 * After login, loads the stored uri on success or finishes host on failure; when the server
 * cannot be reached, host shows its retry overlay as for a failed page.
 */
public class UrlLoadCallback implements LoginCallback {
    public final BaseWebActivity host;

    public final WebView webView;

    public final Uri uri;

    public UrlLoadCallback(BaseWebActivity host, WebView webView, Uri uri ) {
        this.host = host;
        this.webView = webView;
        this.uri = uri;
    }

    @Override
    public void onLoginResult(boolean success) {
        if (success) {
            webView.loadUrl(uri.toString());
        } else {
            host.finishWithResult();
        }
    }

    @Override
    public void onError(int errorCode) {
        host.onPageError(webView, uri.toString(), 1000);
    }
}
