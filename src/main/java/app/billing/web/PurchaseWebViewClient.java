/*
 * Marks the dialog's page as loaded when the WebView finishes a page. It then pushes the product
 * details if LoadCallback has already stored them, and swaps the spinner for the page.
 */
package app.billing.web;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PurchaseWebViewClient extends WebViewClient {
    public final PurchaseDialogFragment fragment;

    public PurchaseWebViewClient(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.loading = false;
        if (null != fragment.product) {
            fragment.pushProductToPage();
        }
        fragment.setLoading(false);
        view.setVisibility(View.VISIBLE);
    }
}
