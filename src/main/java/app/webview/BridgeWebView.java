/*
 * A WebView subclass that sends JavaScript calls through a page client and holds them back while a
 * page is loading. Each loadUrl or postUrl override calls resetPending, which empties the queue
 * and turns queuing on. While queuing is on, dispatch stores calls; otherwise it passes them
 * straight to the bridge's callJs. onPageFinished replays the stored calls in order, and
 * onPageError throws them away. Page state is saved to and restored from a Bundle under this
 * view's name.
 */
package app.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.config2.AppConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class BridgeWebView extends WebView {
    /**
     * Filled by dispatch while queuing is true and replayed in insertion order by onPageFinished.
     */
    public ArrayList<PendingCall> pendingCalls;
    public String name;
    public BaseWebViewClient bridge = null;
    /**
     * Set by resetPending when a load starts; cleared by onPageFinished or onPageError.
     */
    public boolean queuing;
    public AppConfig userAgentHelper;

    public boolean restored;

    public void attach(final WebAppBridge mainBridge, String hostName) {
        // A second attach keeps the first client and its hostName.
        if (bridge != null) {
            return;
        }

        bridge = new PageWebClient(this, this.getContext(), hostName, mainBridge, this);
        this.setWebViewClient(bridge);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                cm.message();
                return super.onConsoleMessage(cm);
            }
        });
    }

    public static class PendingCall {
        public String script;
        public Object[] args;

        public PendingCall(String script, Object[] args) {
            this.script = script;
            this.args = args;
        }
    }

    public BridgeWebView(Context context, String name) {
        super(context);
        Pattern.compile("(javascript|mailto):", Pattern.CASE_INSENSITIVE);
        this.name = name;
        queuing = false;

        pendingCalls = new ArrayList<>();



        userAgentHelper = AppConfig.getInstance(context);
        getSettings().setUserAgentString(userAgentHelper.getAgent(context));


        getSettings().setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            // Web contents debugging is turned on only when the app is built debuggable.
            if ((0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                setWebContentsDebuggingEnabled(true);
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void runJavascript(String script) {
        // Wraps the script in an immediately invoked function, so "a()" becomes
        // javascript:(function() {\na()\n})();. It calls super.loadUrl, so resetPending does not
        // run and queuing is left unchanged.
        super.loadUrl(String.format("javascript:(function() {\n%s\n})();", script));
    }

    public void onPageError(WebView view, String url, int errorCode) {
        queuing = false;
        // After an error the queued calls are dropped, not replayed.
        pendingCalls.clear();
    }

    public void onPageFinished(String url) {
        queuing = false;
        if(pendingCalls.size()>0){
            for (final PendingCall pendingCall : pendingCalls) {
                bridge.callJs(pendingCall.script, pendingCall.args);
            }
        }
        pendingCalls.clear();
    }

    public void onPageStarted(String url) {}

    public void dispatch(String script, Object[] params) {
        // Until attach runs, calls are discarded rather than queued.
        if (bridge == null) {
            return;
        }

        if (queuing) {
            pendingCalls.add(new PendingCall(script, params));
        } else {
            bridge.callJs(script, params);
        }
    }

    public Boolean restoreFromBundle(Bundle savedInstanceState) {
        if (name == null || savedInstanceState == null) {
            return false;
        }

        Bundle bundle = savedInstanceState.getBundle(name);
        if (bundle == null) {
            return false;
        }

        // The result is true only when a sub-bundle exists under name and restoreState returns
        // non-null.
        restored = restoreState(bundle)!=null;
        return restored;
    }

    public String getName() {
        return name;
    }

    public void saveToBundle(Bundle outState) {
        if (name == null) {
            return;
        }

        Bundle bundle = new Bundle();
        saveState(bundle);
        // Keying the state by name lets several views share one outState; restoreFromBundle reads
        // the same key.
        outState.putBundle(name, bundle);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Always returns false.
        return false;
    }

    public void resetPending(){

        pendingCalls.clear();
        queuing = true;
        // A fresh load marks the view as not restored.
        restored = false;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Runs after super.loadUrl, so any calls queued before this load are cleared.
        resetPending();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        resetPending();
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        resetPending();
    }
}
