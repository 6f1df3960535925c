/*
 * Hosts a BridgeWebView in a white FrameLayout and shows a loading overlay while a page loads, and
 * a retry overlay when a load fails with error 1000. The bridge always answers false to group
 * changes and passes window open and close requests to the activity as a WindowHost. On creation
 * the web view is restored from saved state and loads state.url only if nothing was restored. Its
 * state is saved along with the fragment state, and it is detached and destroyed with the view.
 */
package app.webview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvivel.esaacademy.R;

public class RetryWebFragment extends ArgsFragment  {
    public BridgeWebView webView;
    /**
     * Non-null exactly while the loading overlay is inside container; setLoadingVisible keeps this
     * true.
     */
    public LinearLayout loadingView;
    /**
     * Inflated once per onCreateView and reused for every connection error.
     */
    public LinearLayout retryView;
    public FrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with no parent, so the params it gets when added to container decide its size.
        retryView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.networkretry, null);
        webView = new BridgeWebView(getActivity().getApplicationContext(), ("webview")) {

            @Override
            public void onPageError(final WebView view, final String url, final int errorCode) {
                // Each page error resets queuing and drops the pendingCalls queued for the
                // failed page.
                queuing = false;
                pendingCalls.clear();
                // 1000: no network connection, show the retry view
                if (errorCode == 1000) {
                    // The retry action is set again on each error. It removes the overlay, empties
                    // the current document, reloads and shows the web view again.
                    final Button buttonRetry = (Button) retryView.findViewById(R.id.retryButton);
                    buttonRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            container.removeView(retryView);
                            // Empties the failed page's document before reload, so the old content
                            // is not shown when the web view becomes visible.
                            webView.runJavascript("document.open();document.write('');document.close();");
                            webView.reload();
                            webView.setVisibility(View.VISIBLE);
                        }

                    });
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    retryView.setLayoutParams(params);
                    container.addView(retryView);
                    // INVISIBLE keeps the web view's layout space while the retry view covers it.
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                // The loading overlay is removed only after the base handling of the finish has
                // run.
                setLoadingVisible(false);
            }

            @Override
            public void onPageStarted(String url) {
                setLoadingVisible(true);
            }
        };
        BaseWebAppBridge bridge = new BaseWebAppBridge(getActivity(), state) {
            @Override
            public NativeCallbacks.CallResult changeGroup(final NativeCallbacks.JsCallback callback, final Long groupId) {
                // Answers false straight away and returns the empty result without changing
                // anything.
                callback.result = false;
                callback.run();
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void closeWindow(NativeCallbacks.JsCallback callback) {
                // The null check covers only getActivity() returning null; anything else must implement
                // WindowHost or the cast throws.
                WindowHost host = (WindowHost) getActivity();
                if (host != null) {
                    host.closeWindow();
                }
            }

            @Override
            public void openWindowURL(NativeCallbacks.JsCallback callback, String url) {
                WindowHost host = (WindowHost) getActivity();
                if (host != null) {
                    host.openWindowUrl(url);
                }
            }
        };
        // Restoring runs first, so the restored flag checked before loadUrl decides whether
        // state.url is loaded.
        webView.restoreFromBundle(savedInstanceState);
        webView.attach(bridge, state.groupConfig.host);
        container = new FrameLayout(getActivity());
        container.addView(webView);
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // container must exist here because the overlay is added to it. It is added after webView,
        // so it draws on top.
        setLoadingVisible(true);
        if (!webView.restored) webView.loadUrl(state.url);
        return container;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fragment state is saved even after the view, and with it webView, is gone.
        state.saveToBundle(outState);
        // webView is null once onDestroyView() has run.
        if (webView != null) webView.saveToBundle(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The web view is removed from its parent before destroy.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Showing twice or hiding twice does nothing extra, because loadingView records whether the
     * overlay is present. A null argument throws when it is unboxed.
     */
    public final void setLoadingVisible(Boolean visible) {
        if (visible && loadingView == null) {
            loadingView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.loading, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            requireActivity();
            params.setMargins(0, 0, 0, 0);
            loadingView.setLayoutParams(params);

            container.addView(loadingView);
        } else if (!visible && loadingView != null) {
            container.removeView(loadingView);
            loadingView = null;
        }
    }
}
