/*
 * Shows a modal purchase dialog that holds a WebView rendering a product page, and drives the
 * purchase through the billing service and a server. onCreateDialog loads the page, and onCreate
 * binds the billing service. Once the service connects, existing purchases are checked
 * (BillingCheckCallback) and product details are fetched (LoadCallback), and the details are
 * pushed into the page when both are ready. The Buy button posts an init request whose token
 * launches the purchase flow (ProductCallback); the flow's result arrives in onActivityResult,
 * which either commits and consumes the order (PurchaseCallback) or reports an abort to the
 * server. The callbacks share state through the fragment's public fields, and the dialog's endings
 * report to listener before dismissing.
 */
package app.billing.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.util.AppUtils;
import app.billing.BillingConnector;
import app.billing.BillingException;
import app.billing.DetailsQuery;
import app.billing.OrderVerifier;
import app.billing.ProductDetails;
import app.billing.PurchaseFlow;
import app.billing.PurchaseInfo;
import app.billing.PurchaseLoader;
import app.billing.PurchaseResponseForwarder;
import app.billing.PurchaseResponseRouter;
import app.billing.ResponseException;
import app.billing.SystemException;
import app.config2.AppConfig;
import app.webview.BaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class PurchaseDialogFragment extends BaseFragment {
    /**
     * Implemented by the host activity, which onAttach picks up as the listener; the callbacks and
     * buttons report the dialog's outcome through these methods.
     */
    public interface PurchaseListener {
        /**
         * Called when user finished payment with success.
         */
        void onSuccess();
        /**
         * Called when payment was cancelled or failed.
         * @param error billing error
         */
        void onError(BillingException error);
    }

    public BillingConnector serviceConnection;
    /**
     * Created in onConnected, so these stay null until the billing service connects.
     */
    public DetailsQuery billingClient;
    public PurchaseFlow purchaseApi;

    public ProgressBar progressBar;
    public WebView webView;

    public PurchaseListener listener;
    public int requestCode;
    public String productId;
    /**
     * Server token from the init request, kept for the abort request in onActivityResult.
     */
    public String token;
    public String previewUrl;
    /**
     * Null until LoadCallback stores fetched details; the Buy button, ProductCallback and
     * pushProductToPage read it.
     */
    public ProductDetails product;
    public String contextData;
    /**
     * Points at the dialog while one exists. onCreateDialog refuses to build a second dialog, and
     * onDestroy clears this field.
     */
    public static PurchaseDialogFragment activeInstance;

    /**
     * True while the WebView's page has not loaded; LoadCallback pushes product details only once
     * this is false.
     */
    public boolean loading;

    /**
     * Only requestCode 4 is handled, and other results are ignored. A readable purchase is
     * committed with the server through PurchaseCallback, while a BillingException from reading
     * the result makes the dialog tell the server that the purchase was aborted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        switch (requestCode) {
            // When the parent activity completes the purchase flow
            case 4:
                try {
                    // handleActivityResult turns the returned intent into a PurchaseInfo or throws
                    // BillingException; the purchase's developerPayload, orderId and token are
                    // then committed.
                    PurchaseInfo request = purchaseApi.handleActivityResult(resultCode, data);
                    new OrderVerifier(state).commitPurchase(getActivity(), request.developerPayload, request.orderId, request.token,
                            new PurchaseCallback(this, request));
                } catch (BillingException e) {
                    final BillingException error = e;
                    // Tell the server that the purchase was aborted, then report the original error
                    OrderVerifier verifier = new OrderVerifier(state);
                    String token = this.token;
                    String productId = product.productId;
                    // Both outcomes of the abort request end the dialog with the original error,
                    // so the server's reply never changes what the listener sees.
                    OrderVerifier.ResultCallback callback = new OrderVerifier.ResultCallback() {
                        @Override
                        public void onFailure(BillingException e1) {
                            finishWithError(error);
                        }

                        @Override
                        public void onSuccess(String data, String signature) {
                            finishWithError(error);
                        }
                    };
                    String url;
                    try {
                        url = verifier.listener.buildUrl(getActivity(), "type=buy", "action=abort",
                                "token=" + URLEncoder.encode(token, "UTF-8"), "group=" + verifier.listener.groupConfig.groupId);
                    } catch (UnsupportedEncodingException e2) {
                        // An encoding failure goes through the same callback, so the listener
                        // still receives the original error and not the SystemException.
                        callback.onFailure(new SystemException(-4));
                        return;
                    }
                    // The abort is posted with a null second argument, and its response reaches
                    // the callback above through PurchaseResponseForwarder.
                    verifier.postRequest(getActivity(), url, null, new PurchaseResponseForwarder(verifier, callback));
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the host activity only when that activity implements
        // PurchaseListener.
        if (getActivity() instanceof PurchaseListener) {
            listener = ((PurchaseListener) getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // On connection, the connector builds the details and purchase clients and starts the
        // check of existing purchases, which in turn leads to the product details fetch.
        serviceConnection = new BillingConnector() {
            @Override
            public void onConnected() {
                String packageName = getActivity().getPackageName();
                billingClient = new DetailsQuery(service, packageName);
                purchaseApi = new PurchaseFlow(service, packageName);
                new PurchaseLoader(service, packageName).load(new BillingCheckCallback(PurchaseDialogFragment.this), Looper.myLooper());
            }
        };
        Context context = getActivity();
        context.getApplicationContext();
        // The bind happens only if at least one service resolves this intent; if none does, no
        // bind is attempted and onConnected is not reached from here.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
            context.bindService(intent, serviceConnection.connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        Context context = getActivity();
        // Unbinds only when a service is set, so a dialog that never connected does not call
        // unbindService.
        if (serviceConnection.service != null) {
            context.unbindService(serviceConnection.connection);
        }
        // Clearing the instance lets the next onCreateDialog build a new dialog.
        activeInstance = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every start of the fragment, so the spinner reflects whether details
        // have already arrived.
        if (product == null) {
            setLoading(true);
        } else {
            setLoading(false);
        }
        // The dialog can be closed only through its buttons. Setting click listeners directly on
        // the shown buttons replaces AlertDialog's own handling, which would dismiss on every
        // click, so Buy can keep the dialog open while the request runs.
        getDialog().setCancelable(false);

        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports a ResponseException with code 1 through finishWithError.
                finishWithError(new ResponseException(1, ""));
                getDialog().dismiss();
            }
        });
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buy does nothing until product details have loaded. While the init request runs,
                // setLoading(true) disables both buttons.
                if (null != product) {
                    setLoading(true);
                    OrderVerifier verifier = new OrderVerifier(state);
                    ProductCallback callback = new ProductCallback(PurchaseDialogFragment.this);
                    // For example, product p1 gives the parameters type=buy, action=init,
                    // product=p1 and group followed by the group's id.
                    String url = verifier.listener.buildUrl(getActivity(), "type=buy", "action=init", "product=" + product.productId,
                            "group=" + String.valueOf(verifier.listener.groupConfig.groupId));
                    String contextParam = null;
                    // contextData is URL-encoded and passed as the extra parameter only when it is
                    // non-empty; otherwise null is passed.
                    if (contextData != null && !contextData.isEmpty()) {
                        try {
                            contextParam = "context=" + URLEncoder.encode(contextData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure ends the dialog through ProductCallback with a
                            // SystemException of code -4.
                            callback.onFailure(new SystemException(-4));
                            return;
                        }
                    }
                    // PurchaseResponseRouter hands the server's reply to ProductCallback, which
                    // launches the purchase flow.
                    verifier.postRequest(getActivity(), url, contextParam, new PurchaseResponseRouter(verifier, callback));
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning null while another purchase dialog is active keeps a second one from being
        // built.
        if (activeInstance != null) {
            return null;
        }
        activeInstance = this;
        // product and loading are reset so that a reused fragment waits for new details and a new
        // page load.
        product = null;
        loading = true;

        // The arguments must include product and requestcode; previewURL and context are optional.
        productId = getArguments().getString("product");
        requestCode = getArguments().getInt("requestcode");
        if (getArguments().containsKey("previewURL")) {
            this.previewUrl = getArguments().getString("previewURL");
        }
        if (getArguments().containsKey("context")) {
            contextData = getArguments().getString("context");
        }
        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout buyView = new LinearLayout(getActivity());
        LinearLayout parentLayout = new LinearLayout(getActivity());
        // The outer layout keeps the dialog at least 320 dp tall while either the page or the
        // spinner is shown.
        parentLayout.setMinimumHeight(AppUtils.dpToPxByDensity(getActivity(), 320));

        buyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView = new WebView(getActivity());
        this.webView.setWebViewClient(new PurchaseWebViewClient(this));
        this.webView.setWebChromeClient(new PurchaseChromeClient(this));
        AppConfig config = AppConfig.getInstance(getActivity());
        String userAgent = config.getAgent(getActivity());
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setTextZoom(100);
        // Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media play without a tap; this setting exists only from JELLY_BEAN_MR1 on.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // JavaScript must be enabled because pushProductToPage delivers the details by running a
        // javascript: URL.
        webView.getSettings().setJavaScriptEnabled(true);
        AppConfig.getInstance(getActivity());
        // Only preview URLs on the configured domain are loaded, otherwise the bundled page is used
        boolean previewMode = false;
        // The URL is lowercased only for the host comparison, so a host that differs only in
        // letter case still matches, and the URL is loaded as given. In preview mode, loading
        // stays true until onPageFinished.
        if (null != previewUrl && !android.text.TextUtils.isEmpty(previewUrl) &&  android.text.TextUtils.equals(Uri.parse(previewUrl.toLowerCase()).getHost(),this.state.groupConfig.domain)) {
            this.webView.loadUrl(this.previewUrl);
            previewMode = true;
        }
        // Otherwise the bundled HTML page is loaded, with the group's site as its base URL.
        if (!previewMode) {
            Resources resources = getActivity().getResources();
            // The bundled page is read one character at a time into a string; if reading fails,
            // data keeps its initial value.
            InputStream inputStream = resources.openRawResource(com.norvivel.esaacademy.R.raw.inapp);
            String data="";
            try {
                Reader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int ch = in.read();
                    if (ch==-1) break;
                    sb.append((char)ch);
                }
                data = sb.toString();
                inputStream.close();
            } catch (IOException e) {
            }
            // The base URL gives the bundled page's relative links and scripts the group's site as
            // their origin.
            this.webView.loadDataWithBaseURL(this.state.baseUrl, data, "text/html", "utf-8", null);
            // loading is cleared right after the load call rather than in onPageFinished, so
            // details that arrive before the page finishes are still pushed by LoadCallback, and
            // onPageFinished pushes them again.
            loading = false;
        }

        buyView.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getActivity());
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = AppUtils.dpToPxByDensity(getActivity(), 50);
        progressBar.setPadding(padding, padding, padding, padding);
        // These wrap-content params replace the centred full-size params set just above, so the
        // spinner sits below the WebView with 50 dp of padding on each side.
        progressBar.setLayoutParams(pParams);

        buyView.addView(progressBar);
        buyView.setOrientation(LinearLayout.VERTICAL);
        parentLayout.addView(buyView);



        // Set layout and buttons; their click handling is set up in onStart
        builder.setView(parentLayout)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        // requestFeature has to run before the window's content is set, which happens when the
        // dialog is first shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Swaps the spinner and the WebView and disables both buttons while loading, so Buy and Cancel
     * cannot fire during a request. The buttons are touched only when a dialog exists.
     */
    public void setLoading (boolean status) {
        if (status) {
            progressBar.setVisibility(View.VISIBLE);
            if (null != this.webView) {
                this.webView.setVisibility(View.GONE);
            }

            if (null != getDialog()) {
                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setEnabled(false);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            if (null != this.webView) {
                this.webView.setVisibility(View.VISIBLE);
            }

            if (null != getDialog()) {
                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        }
    }
    /**
     * Reports the error to the host's listener and dismisses; Cancel and the abort path in
     * onActivityResult both use it.
     */
    public void finishWithError(BillingException error) {
        this.listener.onError(error);
        getDialog().dismiss();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    /**
     * Runs JavaScript in the page that calls Purchase.onProduct with the product's description,
     * title and price. When the page defines no Purchase object, a no-op one is created first so
     * the call has a target.
     */
    public void pushProductToPage () {
        String function = "if (window['Purchase'] == undefined) {window['Purchase']={};window['Purchase']['onProduct']=function(e){};}";
        function += "Purchase.onProduct(JSON.parse(\"%s\"));";
        JSONObject data = new JSONObject();
        try {
            // A JSONException leaves the remaining fields out of the object instead of stopping
            // the push.
            data.put("description", this.product.description);
            data.put("title", this.product.title);
            data.put("price", this.product.price);
        } catch (org.json.JSONException e) {
            //Ignore
        }
        // For example, the JSON text {"t":"a\"b"} becomes {\"t\":\"a\\\"b\"}, which the JavaScript
        // string literal turns back into the original JSON for JSON.parse.
        String dat = data.toString();
        // Escape backslashes and quotes so the JSON survives inside the JavaScript string literal
        function = String.format("javascript:(function() {\n%s\n})();", String.format(function,dat.replace("\\", "\\\\").replace("\"", "\\\"")));
        // Loading a javascript: URL runs the wrapped function inside the current page without
        // navigating away.
        this.webView.loadUrl(function);

    }
}
