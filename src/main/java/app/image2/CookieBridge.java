package app.image2;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.CookiePolicy;

/**
 * Bridge between {@link java.net.CookieManager java.net.CookieManager} and
 * {@link android.webkit.CookieManager android.webkit.CookieManager}. Useful
 * for getting your HttpUrlConnections to bring the cookies along to a WebView.
 */
public class CookieBridge {
    public static CookieSyncManager syncManager;
    public static CookieBridge instance;
    public static java.net.CookieManager javaCookieManager;
    public static CookieManager webCookieManager;

    public CookieBridge(Context context) {

        try {
            syncManager = CookieSyncManager.getInstance();
        } catch (IllegalStateException ex) {
            syncManager = CookieSyncManager.createInstance(context.getApplicationContext());
        }

        webCookieManager = android.webkit.CookieManager.getInstance();

        javaCookieManager = new WebkitCookieManager(webCookieManager, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

        CookieHandler.setDefault(javaCookieManager);
    }

    public static CookieBridge get(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new CookieBridge(context);
        return instance;
    }

    /**
     * Writes the cookies held by the {@link android.webkit.CookieManager
     * android.webkit.CookieManager} to persistent storage.
     */
    public void sync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            webCookieManager.flush();
        } else {
            syncManager.sync();
        }
    }
}
