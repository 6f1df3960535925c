/*
 * Fragment that hosts a BridgeWebView showing the groups page, with a loading overlay and a
 * network retry view layered in a FrameLayout. Page start and finish events show and hide the
 * loading overlay. A page error with code 1000 swaps in the retry view, which clears and reloads
 * the page. The bridge answers changeGroup by loading group details asynchronously and passing
 * them to the activity, and hands scanQRCode to the activity; the activity must implement
 * PosterCallbacks. The WebView's state goes into the saved bundle and is restored in onCreateView,
 * where it decides whether a fresh URL is loaded.
 */
package app.webview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.GroupsCallback;
import app.common.UrlResolver;
import app.util.AppUtils;

import com.norvivel.esaacademy.R;

public class WebViewFragment extends androidx.fragment.app.Fragment {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Non-null exactly while the loading overlay is attached to rootLayout.
     */
    public LinearLayout loadingView;
    public FrameLayout rootLayout;
    public BridgeWebView webView;
    public LinearLayout retryLayout;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new FrameLayout(getActivity());
        // Inflated once for each view creation and reused for every error; it is attached to
        // rootLayout only while shown.
        retryLayout = (LinearLayout) inflater.inflate(R.layout.networkretry, null);

        webView = new BridgeWebView(getActivity(), "webview") {
            @Override
            public void onPageError(WebView view, String url, int code)
            {
                // Every page error stops queueing and discards pending calls left from the
                // failed page.
                queuing = false;
                pendingCalls.clear();
                // Only code 1000 shows the retry view; other codes just drop the queued calls.
                if (code == 1000){
                    Button retryButton = (Button) retryLayout.findViewById(R.id.retryButton);
                    retryButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rootLayout.removeView(retryLayout);
                                // The old document is blanked before reload so no failed-page
                                // content shows while the reload runs.
                                webView.runJavascript("document.open();document.write('');document.close();");
                                webView.reload();

                                webView.setVisibility(View.VISIBLE);
                            }
                        }
                    );

                    FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    retryLayout.setLayoutParams(retryParams);
                    rootLayout.addView(retryLayout);

                    // INVISIBLE keeps the WebView laid out under the retry view, ready to be shown
                    // again.
                    webView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onPageFinished(String url)
            {
                super.onPageFinished(url);
                setLoadingVisible(Boolean.FALSE);
            }
            @Override
            public void onPageStarted(String url)
            {
                setLoadingVisible(Boolean.TRUE);
            }
        };


        BaseWebAppBridge bridge = new BaseWebAppBridge(getActivity()) {
            @Override
            public NativeCallbacks.CallResult changeGroup(final NativeCallbacks.JsCallback callback, Long id) {
                // Group 0 is answered at once with the integer 0, while real ids are answered
                // later with true or false.
                if (id == 0)
                {
                    callback.result = 0;
                    callback.run();
                }
                else {
                    // intValue keeps only the low 32 bits of a Long outside the int range.
                    int intId = id.intValue();

                    AppUtils.requestGroupDetails(context.getApplicationContext(), intId, new GroupsCallback() {
                        @Override
                        public void onGroupsLoaded(GroupInfo info) {
                            callback.result = true;
                            callback.run();

                            // The activity is null once the fragment has been detached by the time
                            // the details arrive; then only the page is told.
                            PosterCallbacks fragCB = (PosterCallbacks) WebViewFragment.this.getActivity();
                            if (fragCB != null) {
                                fragCB.onSession(info);
                            }
                        }

                        @Override
                        public void onGroupsFailed() {
                            callback.result = false;
                            callback.run();
                        }
                    });

                }
                // Returning a CallResult tells BaseWebViewClient not to run the callback itself,
                // because the code above runs it.
                return NativeCallbacks.emptyResult;
            }

            @Override
            public NativeCallbacks.CallResult scanQRCode(NativeCallbacks.JsCallback callback) {


                // Requires getActivity() to return a PosterCallbacks; the callback is answered from there.
                PosterCallbacks fragCB = (PosterCallbacks) WebViewFragment.this.getActivity();
                fragCB.onScanRequested(callback);

                return NativeCallbacks.emptyResult;
            }
        };
        // Calls are accepted only from pages on this host, matching the base of the URL loaded
        // below.
        this.webView.attach(bridge, "webapp.example");
        this.webView.restoreFromBundle(savedInstanceState);
        rootLayout.addView(this.webView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);


        this.webView.setLayoutParams(layoutParams);

        setLoadingVisible(Boolean.valueOf(true));
        // A WebView restored from the bundle keeps its restored page; only a fresh one loads the
        // groups URL.
        if (!this.webView.restored) {
            // The groups path from AppConfig is appended to the base URL and passed through
            // UrlResolver before loading.
            this.webView.loadUrl(UrlResolver.resolve(new StringBuilder("https://webapp.example").append(AppConfig.getInstance(getActivity()).groupsPath).toString(), getActivity()).url.toString());

            return rootLayout;
        }



        return rootLayout;
    }

    /**
     * Repeated calls with the same value change nothing, so one overlay at most is ever attached.
     * A null argument throws when it is unboxed.
     */
    public final void setLoadingVisible(Boolean visible)
    {
        if (visible && (this.loadingView == null)) {
            LinearLayout linearLayout = (LinearLayout)  getActivity().getLayoutInflater().inflate(R.layout.loading, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            requireActivity();
            layoutParams.setMargins(0, 0, 0, 0);
            linearLayout.setLayoutParams(layoutParams);
            this.rootLayout.addView(linearLayout);
            this.loadingView = linearLayout;
        } else if ((!visible)
                && (this.loadingView != null)) {
            this.rootLayout.removeView(this.loadingView);
            this.loadingView = null;

        }


    }

    @Override
    public void onAttach(Context activity)
    {

        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // webView is null after onDestroyView(), and then nothing is saved.
        if (this.webView!= null)
            this.webView.saveToBundle(outState);
    }

    /**
     * The WebView is detached from its parent before it is destroyed. Nulling the field makes
     * onSaveInstanceState skip saving afterwards.
     */
    @Override
    public void onDestroyView()
    {
        if (this.webView!= null) {
            ViewGroup parent = (ViewGroup) this.webView.getParent();
            if (parent!=null)
                parent.removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }

}
