package app.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.JsonWriter;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config2.AppConfig;
import app.json.JsonSerializer;
import app.image2.CookieBridge;

import com.norvivel.esaacademy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseWebViewClient extends WebViewClient {
    public WebAppBridge bridge;

    /**
     * Host that the loaded page must match before scripts are injected, events are sent or native
     * calls are accepted.
     */
    public String hostName = null;

    public Context context = null;
    /**
     * True from onPageStarted until onPageFinished or a load error; it lets the script be injected
     * once per load.
     */
    public boolean pageLoading;
    public Handler handler;
    /**
     * Native calls posted but not yet run, keyed by host plus last path segment; the handler posts
     * and cancels them on its own thread.
     */
    public HashMap<String, Runnable> pendingCallbacks;
    public BridgeWebView webView;

    /**
     * Sends an event only when the WebView's current URL has exactly hostName as its host; any
     * other page gets nothing. Null args become the JavaScript literal null; otherwise the array
     * is serialized to JSON, so func "resize" with args {1} yields
     * NativeApp.nc_cbfevent("resize",[1]) if JsonSerializer writes arrays as JSON arrays.
     */
    public void callJs(String func, Object[] args) {
            AppConfig config  = AppConfig.getInstance(context);

            String url = webView.getUrl();
            if (url != null && Uri.parse(url).getHost() != null) {
                String fullHostName = Uri.parse(url).getHost();
                if (fullHostName.equals(hostName)) {
                    String argString = args != null ?
                            new JsonSerializer().toJson(args) :
                            "null";

                    // The guard makes the call do nothing on a page that has not defined NativeApp
                    // or nc_cbfevent.
                    String js = String.format("if (window[\"NativeApp\"] && NativeApp[\"nc_cbfevent\"]) NativeApp.nc_cbfevent(\"%s\",%s);", func, argString);
                    webView.runJavascript(js);
                }

            }


        }

    /**
     * Cookies are synced on every finish, even for other hosts; the injection below runs only when
     * a bridge is set and this finish follows an onPageStarted.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        CookieBridge cookieBridge = CookieBridge.get(view.getContext());
        view.getContext();
        cookieBridge.sync();

        if (bridge!= null) {

            if (pageLoading)
            {


                Context context = this.context;
                AppConfig config  = AppConfig.getInstance(context);

                String version, appName;
                version = config.version;
                appName = config.appName;


                BridgeWebView webView = (BridgeWebView) view;

                // native: URLs and pages on other hosts receive no script.
                if (url != null && !url.startsWith("native:") && Uri.parse(url).getHost() != null) {
                    String fullHostName = Uri.parse(url).getHost();
                    if (fullHostName.equals(hostName)) {
                        // The script text is cached in the static NativeCallbacks.cachedScript, so
                        // the raw resource is read once per process and shared by every client.
                        if (NativeCallbacks.cachedScript == null) {
                        /* load all sources from file */
                            InputStream is = context.getResources().openRawResource(R.raw.webview);

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder out = new StringBuilder();

                            // Drops only lines whose first non-blank characters are //, so "  //
                            // note" is removed while "x = 1; // note" is kept whole.
                            Pattern commentRE = Pattern.compile("^\\s*//");
                            String line;
                            try (reader) {
                                while ((line = reader.readLine()) != null) {
                                    Matcher re = commentRE.matcher(line);

                                    if (!re.find()) {
                                        out.append(line);
                                        out.append("\n");
                                    }
                                }
                            } catch (IOException e) {
                                // cachedScript stays null after a read failure, so the next
                                // finished page tries to read the resource again.
                                pageLoading = false;
                                super.onPageFinished(view, url);
                                return;
                            }
                            NativeCallbacks.cachedScript = out.toString();
                        }

                        String script = NativeCallbacks.cachedScript;
                        if (script != null && !script.isEmpty()) {

                            // Every method declared on WebAppBridge itself, with overloads
                            // repeated by name, goes into the JSON array given to the page as
                            // nc_fct.
                            Method[] methods = WebAppBridge.class.getDeclaredMethods();
                            ArrayList<String> supportedFuncs = new ArrayList<>();


                            String resultJson = null;
                            StringWriter stringWriter = new StringWriter();
                            JsonWriter wr = new JsonWriter(stringWriter);
                            try {
                                wr.beginArray();
                                for (Method method : methods) {
                                    wr.value(method.getName());
                                }
                                wr.endArray();
                            } catch (IOException e) {
                            }
                            // If the JSON writer failed, this may be a partial array; the
                            // IOException is ignored.
                            resultJson = stringWriter.toString();
                            String orientation = context.getResources().getConfiguration().orientation == Configuration
                                    .ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

                            DisplayMetrics dm = context.getResources().getDisplayMetrics();

                            // Locale.US keeps a dot decimal in %f, so a density of 2.625 is
                            // written as 2.625000. version and appName go inside JavaScript double
                            // quotes.
                            String js = String.format(java.util.Locale.US,
                                    "%s\n"+
                                            "if (window[\"NativeApp\"]) { " +
                                            " NativeApp.nc_fct = %s; " +
                                            " NativeApp.nc_init(); " +
                                            " NativeApp.api[\"version\"] = \"%s\"; " +
                                            " NativeApp.api[\"name\"] = \"%s\"; " +
                                            " NativeApp.api[\"density\"] = %f; " +
                                            " NativeApp.api[\"screenWidth\"] = %d; " +
                                            " NativeApp.api[\"screenHeight\"] = %d; " +
                                            " NativeApp.api[\"orientation\"] =\"%s\"; " +
                                            " NativeApp.api[\"sdk\"] =%d; " +
                                            "NativeApp._ready();};",
                                    script, resultJson, version, appName, dm.density, dm.widthPixels, dm.heightPixels, orientation, Build.VERSION.SDK_INT);

                            webView.runJavascript(js);

                        }

                    }

                }
            }

        }


        // Reset on every path, so a later finish without a new onPageStarted injects nothing.
        pageLoading = false;

        super.onPageFinished(view, url);
    }

    /**
     * Only http, https and native URLs reach the bridge logic. Other schemes are always consumed,
     * and mailto is the only one acted on. Returning false lets the WebView load the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();


        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("native")
                               || scheme.equalsIgnoreCase("https") ))    {
            if (bridge!= null) {
                // Only process if url is loaded
                if (view.getUrl() != null ) {

                    String fullHostName = hostName;
                    Uri baseUri=Uri.parse(view.getUrl());

                    // Ordinary http and https links, and native URLs from a page on another host,
                    // return false here and load as normal navigation.
                    if (uri.getScheme().equals("native") && baseUri.getHost().equals(fullHostName))
                        result = true;
                    else
                        return result;

                    String callKey = uri.getHost() + "/" + uri.getLastPathSegment();
                    Runnable possibleCallBack = pendingCallbacks.get(callKey);

                    // A repeat request with the same key within 500 ms cancels the earlier one, so
                    // only the latest runs.
                    if (possibleCallBack != null) {
                        handler.removeCallbacks(possibleCallBack);
                        pendingCallbacks.remove(callKey);
                    }

                    // Dispatches native://<method>/<callback id>/<JSON arguments> to the bridge method of that name
                    Runnable callBack = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the handler's thread, the one that constructed this client.
                            BridgeWebView webView = (BridgeWebView) view;
                            WebAppBridge bridge = BaseWebViewClient.this.bridge;
                            if (uri.getScheme().equals("native")) {
                                String funcName = uri.getHost();
                                Exception exception;
                                // getPath returns the decoded path, so "/4/%5B1%5D" splits into
                                // "", "4" and "[1]". segments[2] is then passed through URLDecoder
                                // a second time, which turns any "+" into a space.
                                String[] segments = uri.getPath().split("/");


                                // segments[0] is the empty string before the leading slash. The id
                                // segment must be a decimal number.
                                Long callBackId = Long.parseLong(segments[1]);

                                NativeCallbacks.JsCallback jsCallback = new NativeCallbacks.JsCallback(webView, funcName, callBackId);

                                // The JsCallback is always the first argument, so every bridge
                                // method reachable from the page must take it as its first
                                // parameter.
                                ArrayList<Object> fullParams = new ArrayList<Object>();
                                fullParams.add(jsCallback);
                                try {

                                    if (segments.length >= 3) {

                                        String encodedParams = URLDecoder.decode(segments[2], "UTF-8");
                                        JSONArray params = new JSONArray(encodedParams);
                                        ArrayList<Object> list = NativeCallbacks.toList(params);

                                        if (params.length() != params.length())
                                            throw new UnsupportedEncodingException();

                                        fullParams.addAll(list);
                                    }

                                    // getDeclaredMethod matches exact classes, so the argument's
                                    // runtime classes must equal the declared parameter types. A
                                    // parameter declared as long or Number will not match a boxed
                                    // Long argument. The method must also be declared on
                                    // WebAppBridge itself, although invoke dispatches to the
                                    // bridge subclass's override.
                                    Class paramRules[] = new Class[fullParams.size()];
                                    for (int i = 0; i < paramRules.length; i++) {
                                        paramRules[i] = fullParams.get(i).getClass();
                                    }
                                    Method method = WebAppBridge.class.getDeclaredMethod(funcName, paramRules);

                                    if (!NativeCallbacks.isSubtypeOf(bridge.getClass(), WebAppBridge.class))
                                        throw new NoSuchMethodException();

                                    Object result = method.invoke(bridge, fullParams.toArray());
                                    // A void method leaves the callback result unset. A plain
                                    // return value becomes the result sent to the page.
                                    if (method.getReturnType() != Void.TYPE && method.getReturnType() != NativeCallbacks.CallResult.class)
                                        jsCallback.result = result;

                                    // A method returning CallResult answers later by running the
                                    // callback itself, as the asynchronous bridge methods do;
                                    // every other method is answered here.
                                    if (method.getReturnType() != NativeCallbacks.CallResult.class)
                                        jsCallback.run();

                                    pendingCallbacks.remove(callKey);

                                    return;
                                    // Error handling
                                } catch (UnsupportedEncodingException e) {
                                    exception = e;
                                } catch (JSONException e) {
                                    exception = e;
                                } catch (NoSuchMethodException e) {
                                    exception = e;
                                } catch (IllegalAccessException e) {
                                    exception = e;
                                } catch (InvocationTargetException e) {
                                    exception = e;
                                }
                                // Decoding, JSON, lookup, access and invocation failures are all
                                // reported to the page through the same callback id.
                                jsCallback.reportError(exception);
                            }
                            pendingCallbacks.remove(callKey);
                        }

                    };
                    /* Adding to list of pending methods */
                    pendingCallbacks.put(callKey, callBack);
                    // The 500 ms delay is the window in which a repeat request with the same key
                    // replaces this one.
                    this.handler.postDelayed(callBack, 500);
                    // Returning true stops the WebView from navigating to the native URL.
                    return true;

                }


            }
        }
        else {

            // A mailto link with a "to" header opens a chooser with the recipient and any subject.
            // Other mailto links, and every other non-web scheme, are swallowed with no action.
            if (MailTo.isMailTo(url)) {
                MailTo mailto = MailTo.parse(url);
                final Map<String, String> headers = mailto.getHeaders();
                if (headers.get("to") != null) {
                    Intent composeIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", headers.get("to"), null));
                    if (mailto.getSubject() != null)
                        composeIntent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
                    context.startActivity(Intent.createChooser(composeIntent, "Send email"));
                }
            }
            return true;
        }





        return false;
    }

    /**
     * Only errors whose request URL equals the view's current URL count; failed subresources are
     * ignored. This requires the concrete client to be a PageWebClient, and it always reports code
     * 1000 whatever the actual error.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // From API 23 only this overload acts, which keeps one error from being handled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri requestUrl;
            requestUrl = request.getUrl();
            if (requestUrl.compareTo(Uri.parse(view.getUrl())) == 0) {
                pageLoading = false;
                super.onReceivedError(view, request, error);
                String url = request.getUrl().toString();
                String description = error.getDescription().toString();

                ((PageWebClient) this).pageCallback.onPageError(view, url, 1000);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback acts only below API 23, where the newer one is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            pageLoading = false;
            super.onReceivedError(view, errorCode, description, failingUrl);
            ((PageWebClient) this).pageCallback.onPageError(view, failingUrl, 1000);
        }
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so the client must be created
     * on a thread with a Looper, normally the main thread, where dispatched bridge calls then run.
     */
    public BaseWebViewClient(Context context, String hostName, WebAppBridge bridge, BridgeWebView webView) {
        super();
        this.hostName = hostName;
        this.context = context;
        this.bridge = bridge;

        handler = new Handler();
        pendingCallbacks = new HashMap<>();
        pageLoading = false;
        this.webView = webView;
    }

    /**
     * Arms the script injection for the matching onPageFinished.
     */
    @Override
    public void onPageStarted (WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.pageLoading = true;
    }
}
