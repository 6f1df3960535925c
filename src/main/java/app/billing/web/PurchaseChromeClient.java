/*
 * Chrome client for the purchase WebView that leaves console messages to WebChromeClient's default
 * handling.
 */
package app.billing.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class PurchaseChromeClient extends WebChromeClient {
    public PurchaseChromeClient(PurchaseDialogFragment fragment) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }
}
