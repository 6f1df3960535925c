/*
 * Hosts a bridged WebView and carries out the native side of its JavaScript calls, such as
 * downloads, QR scans, purchases, logins and module opening. onCreate builds the bridge before
 * setupContent, and createWebView attaches that bridge to each new view and sends page events and
 * URL overrides back to the activity's hooks. Downloads run in three steps: an optional runtime
 * permission request, a background header fetch whose result is posted to DownloadHandler, and a
 * confirmation dialog that queues the file with the system DownloadManager. Results of child
 * activities come back through onActivityResult and are passed on to the page as named events
 * through webView.dispatch.
 */
package app.webview;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.config2.MessageBase;
import app.config2.MessageList;
import app.config2.ScanResultHandler;
import app.config2.WeakHandler;
import app.core.CacheManager;
import app.core.StatsRequester;
import app.image2.CookieBridge;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.model.TypedList;
import app.model.ItemList;
import app.model.MediaGroup;
import app.model.SequencedList;
import app.model.Widget;
import app.session.SessionManager;
import app.util.AppUtils;
import app.billing.web.PurchaseDialogFragment;

import com.norvivel.esaacademy.R;
import com.dallania.ui.ZxingCaptureActivity;
import com.dallania.ui.viewer.MWCViewerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseWebActivity extends MenuBaseActivity {
    /**
     * Base value for request codes; the inAppPurchase override reads it into a local variable.
     */
    public static final int baseCode = 0;
    public WebAppBridge jsBridge;
    public ScanResultHandler scanner;
    /**
     * Permission callbacks keyed by the request code used in requestPermissions. startDownload
     * adds an entry and onRequestPermissionsResult removes it once it has been answered.
     */
    public HashMap<Integer, PermissionCallback> permissionCallbacks;
    /**
     * Stays null until a subclass assigns it. onStart, onBackPressed and the report methods
     * dereference it without checking, while onDestroy checks it and clears it again.
     */
    public BridgeWebView webView = null;

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Fetches only the status and headers of a URL off the main thread. params must be, in order,
     * the URL string, the Handler that gets the result and the User-Agent value, as startDownload
     * passes them. It posts what=1 with the header map on HTTP 200, and what=2 on any other status
     * or on an IOException.
     */
    public static class HeaderFetchTask extends AsyncTask<Object, Void, Object> {
        @Override
        public Object doInBackground(Object[] params) {
            Handler handler = (Handler) params[1];
            String agent = (String) params[2];
            try {
                URL url = new URL((String) params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", agent);
                // The status and headers are input too, so doInput stays on.
                connection.setDoOutput(false);
                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    handler.obtainMessage(2).sendToTarget();
                } else {
                    connection.getContentType();
                    // Header names are case-insensitive; servers send them in any case.
                    Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        // HttpURLConnection reports the status line under a null key. Skipping it
                        // keeps the map to real header names.
                        if (field.getKey() != null) fields.put(field.getKey(), field.getValue());
                    }
                    handler.obtainMessage(1, fields).sendToTarget();
                }
                connection.disconnect();
            } catch (IOException e) {
                handler.obtainMessage(2).sendToTarget();
            }
            // The return value is not used; results only reach the caller through the handler
            // messages.
            return 0;
        }
    }

    /**
     * Turns HeaderFetchTask messages into a download dialog and reports to the page callback. It
     * holds the activity only through the weak ref, so a finished activity is not kept alive. url
     * and description are copied into the DownloadManager request.
     */
    public static class DownloadHandler extends WeakHandler<BaseWebActivity> {
        public String description;
        public String url;
        public NativeCallbacks.JsCallback resultCallback;

        public DownloadHandler(String description, String url, NativeCallbacks.JsCallback resultCallback, BaseWebActivity activity) {
            super(activity);
            this.description = description;
            this.url = url;
            this.resultCallback = resultCallback;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            final BaseWebActivity activity = this.ref.get();
            // The activity is gone, so the callback is dropped without being run and nothing
            // reaches the page.
            if (activity == null) {
                this.resultCallback = null;
                return;
            }
            NativeCallbacks.JsCallback cb;
            Boolean r;
            switch (message.what) {
                case 1:
                    Map<String, List<String>> contentInfo = (Map) message.obj;
                    // containsKey works in any letter case because HeaderFetchTask builds a
                    // case-insensitive TreeMap. If Content-Type is missing, no dialog is shown but
                    // the callback still receives true.
                    if (contentInfo.containsKey("Content-Type")) {
                        // -1 marks an unknown size; the size tag below prints nothing for it.
                        long fileSize = -1;
                        if (contentInfo.containsKey("Content-Length")) {
                            fileSize = Long.parseLong(contentInfo.get("Content-Length").get(0));
                        }
                        String mimeType = contentInfo.get("Content-Type").get(0);
                        String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        // The default name is "document", plus an extension taken from the MIME
                        // type when the platform knows one, e.g. application/pdf gives
                        // "document.pdf".
                        String document = "document";
                        if (fileExtension != null && !fileExtension.isEmpty()) {
                            document = "document." + fileExtension;
                        }
                        if (contentInfo.containsKey("Content-Disposition")) {
                            String contentDisposition = contentInfo.get("Content-Disposition").get(0);
                            // Example: 'attachment; filename="notes/report.pdf"' splits into
                            // "attachment" and 'filename="notes/report.pdf"'. Only the second part
                            // is searched for a quoted name; an inline disposition keeps the
                            // default name.
                            String[] args = contentDisposition.split("\\s*;\\s*");
                            if (args[0].equalsIgnoreCase("attachment") && args.length > 1) {
                                Matcher nameMatch = Pattern.compile("filename=\"(.+)\"").matcher(args[1]);
                                if (nameMatch.groupCount() >= 1 && nameMatch.find()) {
                                    String fileName = nameMatch.group(1);
                                    int slashPos = fileName.lastIndexOf("/");
                                    // Only the text after the last slash is kept, so
                                    // "notes/report.pdf" becomes "report.pdf". Empty, "." and ".."
                                    // names are rejected, which keeps the destination inside the
                                    // Downloads directory.
                                    String baseName = slashPos < 0 ? fileName : fileName.substring(slashPos + 1);
                                    if (!baseName.isEmpty() && !baseName.equals(".") && !baseName.equals("..")) {
                                        document = baseName;
                                        int dotPos = document.lastIndexOf(".");
                                        if (dotPos > 0) {
                                            int extLength = document.length() - dotPos - 1;
                                            // Only extensions of 1 to 4 characters replace the
                                            // header's MIME type. "pdf" gives application/pdf,
                                            // while a name like "data.backup" keeps the
                                            // Content-Type from the server.
                                            if (extLength < 5 && extLength > 0) {
                                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(document.substring(dotPos + 1));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Each step divides by 1024 only if the value is still above 1024.
                        // Example: 3,500,000 bytes becomes 3417.96 ("3417KB") and then 3.33
                        // ("3MB"). A value above 1024 MB is divided once more only for the GB
                        // label.
                        double fSize = fileSize;
                        String sizeTag = fileSize > 0 ? String.valueOf((int) Math.floor(fSize)) + "B" : "";
                        if (fileSize > 1024) {
                            fSize /= 1024.0d;
                            sizeTag = String.valueOf((int) Math.floor(fSize)) + "KB";
                        }
                        if (fSize > 1024.0d) {
                            fSize /= 1024.0d;
                            sizeTag = String.valueOf((int) Math.floor(fSize)) + "MB";
                        }
                        if (fSize > 1024.0d) {
                            sizeTag = String.valueOf((int) Math.floor(fSize / 1024.0d)) + "GB";
                        }
                        final String fileName = document;
                        final String fileMimeType = mimeType;
                        // The dialog shows the chosen file name and size. Only "Yes" queues the
                        // download; the negative button does nothing.
                        builder.setMessage(String.format("%s\n%s", document, sizeTag)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(DownloadHandler.this.url));
                                // CookieBridge.get(activity) is called before
                                // CookieBridge.javaCookieManager is read below.
                                CookieBridge.get(activity);
                                String cookies = "";
                                try {
                                    // java.net.CookieManager.get returns the cookie headers for
                                    // the URL. An empty request-header map is passed, so only
                                    // stored cookies are used. Several values under a "cookie" key
                                    // are joined with "; ".
                                    Map<String, List<String>> headers = CookieBridge.javaCookieManager.get(new URI(DownloadHandler.this.url), new HashMap<String, List<String>>());
                                    String cookieHeader = "";
                                    for (String key : headers.keySet()) {
                                        if (key != null && key.equalsIgnoreCase("cookie")) {
                                            cookieHeader = TextUtils.join("; ", headers.get(key));
                                        }
                                    }
                                    cookies = cookieHeader;
                                } catch (URISyntaxException | IOException e) {
                                    // the download is requested without cookies
                                }
                                // If no cookies were found or the lookup failed, the header is
                                // added with an empty value.
                                req.addRequestHeader("Cookie", cookies);
                                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                req.setAllowedOverRoaming(false);
                                req.setTitle(fileName);
                                req.setVisibleInDownloadsUi(true);
                                req.setDescription(DownloadHandler.this.description);
                                try {
                                    // The platform throws IllegalStateException when the public
                                    // Downloads directory can't be used. The toast and return stop
                                    // before enqueue, so nothing is queued.
                                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                } catch (IllegalStateException e) {
                                    Toast.makeText(activity, "External storage download not found.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The id from enqueue is compared with every completion broadcast,
                                // so this receiver reacts only to its own download.
                                final long downloadId = downloadManager.enqueue(req);
                                // A separate receiver is registered for each confirmed download.
                                // It unregisters itself after the matching broadcast, even when
                                // the download failed.
                                activity.registerReceiver(new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        if (downloadId == intent.getLongExtra("extra_download_id", 0L)) {
                                            DownloadManager.Query query = new DownloadManager.Query();
                                            query.setFilterById(downloadId);
                                            Cursor cursor = downloadManager.query(query);
                                            // If the download succeeded, its local file URI is
                                            // read from the query row. The file is then wrapped in
                                            // a FileProvider content URI and opened with the saved
                                            // MIME type, with read access granted to the viewer.
                                            if (cursor.moveToFirst()) {
                                                String uri = cursor.getString(cursor.getColumnIndex("local_uri"));
                                                if (cursor.getInt(cursor.getColumnIndex("status")) == DownloadManager.STATUS_SUCCESSFUL) {
                                                    Intent openFileIntent = new Intent("android.intent.action.VIEW");
                                                    openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    File file = new File(Uri.parse(uri).getPath());
                                                    // FileProvider.getUriForFile needs a provider
                                                    // declared for this authority string that covers the
                                                    // file's directory, or it throws.
                                                    Uri contentUri = FileProvider.getUriForFile(context, "com.norvivel.fileprovider", file);
                                                    openFileIntent.setDataAndType(contentUri, fileMimeType);
                                                    activity.startActivity(openFileIntent);
                                                }
                                            }
                                            cursor.close();
                                            activity.unregisterReceiver(this);
                                        }
                                    }
                                }, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
                            }
                        }).setNegativeButton(R.string.download_no_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setTitle(R.string.download_alert_title);
                        builder.create();
                        builder.show();
                    }
                    // The page callback runs right after the dialog appears, so true means the
                    // headers were fetched, not that the user confirmed or that the file arrived.
                    // false comes only from what=2. Other message codes return without running the
                    // callback.
                    cb = this.resultCallback;
                    r = new Boolean(true);
                    break;
                case 2:
                    cb = this.resultCallback;
                    r = new Boolean(false);
                    break;
                default:
                    return;
            }
            cb.result = r;
            this.resultCallback.run();
            this.resultCallback = null;
        }
    }

    public abstract void closeWindow();

    public abstract void setupContent(Bundle bundle);

    public abstract void setNavigationBarVisible(boolean visible);

    public abstract void setSplitWindow(boolean split);

    public abstract void openWindow(String url);

    public abstract void openModuleContent(MessageBase messageBase, Widget widget);

    public abstract void openStillModule(Message2 message, Widget widget);

    public abstract void openPosterModule(Message2 message, Widget widget);

    public abstract void onPageLoaded(String urlpath);

    public abstract void onPageStarted(String urlpath);

    /**
     * Returns true only for the "multinav" scheme, so shouldOverrideUrlLoading stops the WebView
     * from loading those URLs itself.
     */
    public boolean isInternalScheme(WebView view, String url) {
        if (Uri.parse(url).getScheme().equals("multinav")) {
            return true;
        }
        return false;
    }

    /**
     * Empty hooks that subclasses can override. openModule brackets each module launch with
     * onModuleOpening and onModuleFinished, and calls onModuleError when loading fails.
     */
    public void onModuleOpening(MessageBase message) {
    }

    public void onModuleFinished(MessageBase message) {
    }

    public void onModuleError(MessageBase message, int errorCode) {
    }

    public void onPageError(WebView view, String url, int errorCode) {
    }

    /**
     * Builds a BridgeWebView whose page events go to this activity's hooks. jsBridge must already
     * exist, which onCreate makes sure of before setupContent runs. The view is bound to the
     * session group's host, and its saved state is restored from initialState.
     */
    public BridgeWebView createWebView(String name, Bundle initialState) {
        BridgeWebView wv = new BridgeWebView(this, name) {
            @Override
            public void onPageError(WebView view, String url, int errorCode) {
                // On a page error, queuing is turned off and pendingCalls is cleared before the
                // hook runs, so calls waiting for the failed page are dropped.
                queuing = false;
                pendingCalls.clear();
                BaseWebActivity.this.onPageError(view, url, errorCode);
            }

            @Override
            public void onPageFinished(String urlpath) {
                super.onPageFinished(urlpath);
                BaseWebActivity.this.onPageLoaded(urlpath);
            }

            @Override
            public void onPageStarted(String urlpath) {
                BaseWebActivity.this.onPageStarted(urlpath);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Login URLs are checked first. Anything else is overridden only if it uses the
                // internal scheme.
                if (BaseWebActivity.this.handleLoginUrl(view, url)) {
                    return true;
                }
                return BaseWebActivity.this.isInternalScheme(view, url);
            }
        };
        wv.attach(this.jsBridge, this.session.groupConfig.host);
        wv.restoreFromBundle(initialState);
        return wv;
    }

    /**
     * Picks which opener to use from the widget's components. A single component is used as it is;
     * with any other count the first MediaGroup wins. Example: [SequencedList, MediaGroup] opens
     * module content, while a lone SequencedList opens a still module. If no component matches,
     * nothing is opened.
     */
    public void dispatchModule(Message2 message, Widget widget) {
        TypedList content;
        if (widget.components.size() != 1) {
            // with several components, the first media group is used
            content = null;
            Iterator it = widget.components.iterator();
            while (it.hasNext()) {
                TypedList component = (TypedList) it.next();
                if (component instanceof MediaGroup) {
                    content = component;
                    break;
                }
            }
        } else {
            content = widget.components.get(0);
        }
        if (content instanceof MediaGroup) {
            openModuleContent(message, widget);
        } else if (content instanceof SequencedList) {
            openStillModule(message, widget);
        }
    }

    /**
     * A multiple message opens all of its content at once with no widget, between the opening and
     * finished hooks. A single message first sends a stats request, and only the listener decides
     * how the module continues.
     */
    public void openModule(MessageBase message) {
        if (message.isMultiple()) {
            MessageList m = (MessageList) message;
            onModuleOpening(m);
            openModuleContent(m, null);
            onModuleFinished(m);
            return;
        }
        final Message2 single = message.getMessage(0);
        onModuleOpening(single);
        // Queued image loads are drained before the stats request is sent.
        RequestQueue.getInstance().drainQueue();
        StatsRequester.getInstance();
        StatsRequester.instance.send(this, this.session, single, null, new LoadListener() {
            @Override
            public void onComplete(LoadTask task) {
            }

            @Override
            public void onProgress(LoadTask task) {
            }

            @Override
            public void onDecoded(LoadTask task) {
            }

            @Override
            public void onRejected(LoadTask task) {
            }

            // A load error ends the module and then reports task.errorReason to the hook.
            @Override
            public void onError(LoadTask task) {
                BaseWebActivity.this.onModuleFinished(single);
                BaseWebActivity.this.onModuleError(single, task.errorReason);
            }

            // A nonzero errorReason reports the error and returns without onModuleFinished. A zero
            // reason resolves the widget from the cached modules and opens the module.
            @Override
            public void onRetry(LoadTask task) {
                int status = task.errorReason;
                if (status != 0) {
                    BaseWebActivity.this.onModuleError(single, status);
                    return;
                }
                ItemList allWidgets = CacheManager.getInstance().modules;
                int confType = single.confType;
                // collect the widgets of the message's conference
                ItemList conferenceWidgets = new ItemList();
                for (Widget widget : (List<Widget>) (List) allWidgets.items) {
                    // A widget belongs to the message when its presentationId equals the message's
                    // confType.
                    if (widget.presentationId == confType) {
                        conferenceWidgets.add(widget);
                    }
                }
                // rebuildIndex is called after every add and before findById searches this
                // filtered list.
                conferenceWidgets.rebuildIndex();
                try {
                    Widget module = (Widget) conferenceWidgets.findById(single.moduleType);
                    // Type 1 comes from openModuleVideo and openSlidesVideo and goes to
                    // dispatchModule; type 2 comes from openModulePoster. Any other type returns
                    // without calling onModuleFinished.
                    switch (single.type) {
                        case 1:
                            BaseWebActivity.this.dispatchModule(single, module);
                            break;
                        case 2:
                            BaseWebActivity.this.openPosterModule(single, module);
                            break;
                        default:
                            return;
                    }
                    BaseWebActivity.this.onModuleFinished(single);
                } catch (Exception e) {
                    Toast.makeText(task.getContext(), "Unable to start correctly", Toast.LENGTH_SHORT).show();
                    BaseWebActivity.this.onModuleFinished(single);
                }
            }

            @Override
            public void onCancelled(LoadTask task) {
                BaseWebActivity.this.onModuleFinished(single);
            }

            @Override
            public void onStarted(LoadTask task) {
            }
        });
    }

    /**
     * Entry point for the page's downloadFile call. On API levels 23 to 28 the storage write
     * permission is checked at runtime; other levels skip the check. Once the check passes,
     * HeaderFetchTask starts with a DownloadHandler that later reports to the callback.
     */
    public void startDownload(final NativeCallbacks.JsCallback callback, final String url) {
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            PermissionCallback permissionCallback = new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        BaseWebActivity.this.startDownload(callback, url);
                        return;
                    }
                    callback.result = new Boolean(false);
                    callback.run();
                }
            };
            // The callback's hashCode serves both as the map key and as the request code, so
            // onRequestPermissionsResult can find it again. Once the permission is granted,
            // startDownload is called again and now gets past the check.
            this.permissionCallbacks.put(permissionCallback.hashCode(), permissionCallback);
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCallback.hashCode());
            return;
        }
        String agent = AppConfig.getInstance(this).getAgent(this);
        String description = this.session.name;
        DownloadHandler handler = new DownloadHandler(description, url, callback, this);
        new HeaderFetchTask().execute(url, handler, agent);
    }

    /**
     * Turns a loosely typed value from a page call into a long. null and unknown types give 0, a
     * Number is cut down (3.9 gives 3), and a String is parsed, so a non-numeric string throws
     * NumberFormatException.
     */
    public final long toLong(Object value) {
        long r = 0;
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return new Long((String) value).longValue();
        }
        return r;
    }

    public void startQrScan(NativeCallbacks.JsCallback callback) {
        // The handler is stored in scanner before the capture activity starts, so onActivityResult
        // can give the result to it. Request code 3 identifies the scan.
        ScanResultHandler handler = this.scanner = new ScanResultHandler();
        startActivityForResult(new Intent(this, ZxingCaptureActivity.class), 3);
        handler.listener = callback;
    }

    /**
     * Tells the page that a window closed, passing the window's url. onActivityResult calls this
     * for request code 1.
     */
    public void reportWindowClosed(String url) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("url", url);
        this.webView.dispatch("onCloseWindow", new HashMap[]{params});
    }

    /**
     * Tells the page that a module closed. A multiple message reports 0 for both cm_id and c_id; a
     * single one reports its moduleType and confType.
     */
    public void reportModuleClosed(MessageBase message) {
        HashMap<String, Object> params = new HashMap<>();
        if (message.isMultiple()) {
            params.put("cm_id", Integer.valueOf(0));
            params.put("c_id", Integer.valueOf(0));
        } else {
            Message2 module = (Message2) message;
            params.put("cm_id", Integer.valueOf(module.moduleType));
            params.put("c_id", Integer.valueOf(module.confType));
        }
        this.webView.dispatch("onCloseModule", new HashMap[]{params});
    }

    /**
     * Handles a result only when the returned intent names the viewer activity and the code is 1.
     * It then sends the scope's event, conference and module ids to the page. If the class name
     * can't be loaded, cl stays null and nothing is sent.
     */
    public void handleScopeResult(int resultCode, Intent data) {
        ComponentName cn = data.getComponent();
        Class cl = null;
        try {
            cl = Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
        }
        if (cl == MWCViewerActivity.class && resultCode == 1) {
            Message2 scope = (Message2) data.getExtras().getSerializable("scope_info");
            HashMap<String, Object> params = new HashMap<>();
            params.put("ce_id", Integer.valueOf(scope.eventType));
            params.put("c_id", Integer.valueOf(scope.confType));
            params.put("cm_id", Integer.valueOf(scope.moduleType));
            this.webView.dispatch("onNavigateToScope", new HashMap[]{params});
        }
    }

    /**
     * Takes over a navigation only when it goes to the group's host, the path ends in "/login" or
     * "/login/" and a vxc query parameter is present. Login then runs with a callback that later
     * loads the target URL in the view. Returning true stops the WebView from loading the login
     * page itself.
     */
    public boolean handleLoginUrl(WebView view, String urlString) {
        Uri parsedUri = Uri.parse(urlString);
        if (parsedUri.getHost() == null) {
            return false;
        }
        Uri vxcUrl;
        if (parsedUri.getHost().equals(this.session.groupConfig.host) && Pattern.matches("^.+/login/?$", parsedUri.getPath())) {
            String vxc = parsedUri.getQueryParameter("vxc");
            if (vxc == null) {
                return false;
            }
            vxcUrl = Uri.parse(vxc);
            if (vxcUrl.getHost() == null) {
                // relative target: resolve it against the group's host
                String query;
                String fragment = vxcUrl.getEncodedFragment();
                String queryString = vxcUrl.getQuery();
                StringBuilder str = new StringBuilder().append(parsedUri.getScheme()).append("://").append(this.session.groupConfig.host).append(vxcUrl.getPath());
                if (queryString != null) {
                    query = "?" + queryString;
                } else {
                    query = "";
                }
                str = str.append(query);
                if (fragment != null) {
                    query = "#" + fragment;
                } else {
                    query = "";
                }
                vxcUrl = Uri.parse(str.append(query).toString());
            }
            // Only targets on the group's host start a login. Other targets fall through to false,
            // and the WebView loads the login URL normally.
            if (!(vxcUrl == null || !vxcUrl.getHost().equals(this.session.groupConfig.host))) {
                // If SessionManager refuses to start a login, the activity finishes with its
                // result; true is still returned.
                if (!SessionManager.getInstance().login(getApplicationContext(), this.session, new UrlLoadCallback(this, view, vxcUrl))) {
                    finishWithResult();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes and returns the launching intent with result code 196608.
     */
    public void finishWithResult() {
        setResult(196608, getIntent());
        finish();
    }

    /**
     * Hook that runs right after super.onCreate and before the bridge and content are set up.
     */
    public void beforeCreate() {
    }

    /**
     * The order matters: permissionCallbacks and jsBridge must exist before setupContent, because
     * the web view and downloads use both. this.session is read while the bridge is built, so it
     * must already be set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeCreate();
        this.permissionCallbacks = new HashMap<>();
        this.jsBridge = new BaseWebAppBridge(this, this.session) {
            @Override
            public NativeCallbacks.CallResult changeGroup(NativeCallbacks.JsCallback resultCallback, Long eventId) {
                // Group changes are always declined: the callback receives false at once.
                resultCallback.result = Boolean.FALSE;
                resultCallback.run();
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void getReachabilityStatus(NativeCallbacks.JsCallback resultCallback) {
                resultCallback.result = AppUtils.getNetworkType(BaseWebActivity.this.getApplicationContext());
            }

            @Override
            public NativeCallbacks.CallResult inAppPurchase(NativeCallbacks.JsCallback resultCallback, String productId, String context, String previewUrl) {
                BaseWebActivity activity = BaseWebActivity.this;
                int i = BaseWebActivity.baseCode;
                GroupInfo groupInfo = activity.session;
                PurchaseDialogFragment f = PurchaseDialogFragment.activeInstance;
                PurchaseDialogFragment purchaseDialog = null;
                BaseFragment dialog = null;
                // a new dialog is only created when none is active
                if (f == null) {
                    Bundle args = new Bundle();
                    args.putString("product", productId);
                    args.putInt("requestcode", 4);
                    if (context != null && !context.isEmpty()) {
                        args.putString("context", context);
                    }
                    if (previewUrl != null && !previewUrl.isEmpty()) {
                        args.putString("previewURL", previewUrl);
                    }
                    try {
                        dialog = (BaseFragment) PurchaseDialogFragment.class.getDeclaredConstructor().newInstance();
                        Bundle fragmentArgs = new Bundle();
                        // The group info is saved first and the purchase arguments are added over
                        // it, so they win if a key is the same. Request code 4 is the one
                        // onActivityResult sends back to this fragment.
                        groupInfo.saveToBundle(fragmentArgs);
                        fragmentArgs.putAll(args);
                        dialog.setArguments(fragmentArgs);
                        dialog.state = groupInfo;
                    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    }
                    purchaseDialog = (PurchaseDialogFragment) dialog;
                }
                if (dialog == null) {
                    resultCallback.result = new String[]{"locked", "Lock"};
                    resultCallback.run();
                } else {
                    purchaseDialog.listener = new LoginResultCallback(activity, resultCallback);
                    // The "BUY_DIALOG" tag is the same one onActivityResult uses to find the
                    // fragment.
                    dialog.show(activity.getSupportFragmentManager(), "BUY_DIALOG");
                }
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void openSlidesVideo(NativeCallbacks.JsCallback resultCallback, Long moduleId, ArrayList<HashMap<String, Object>> slideItems) {
                int id = moduleId.intValue();
                MessageList m = new MessageList(id);
                m.type = 1;
                // Each slide map becomes a Message2 with moduleType set to cm_id and extra set to
                // slide_id. Missing keys become 0 through toLong, and all slides share the id from
                // moduleId.
                for (HashMap<String, Object> item : slideItems) {
                    int sid = (int) BaseWebActivity.this.toLong(item.get("slide_id"));
                    int cm = (int) BaseWebActivity.this.toLong(item.get("cm_id"));
                    int c = (int) BaseWebActivity.this.toLong(item.get("c_id"));
                    int ce = (int) BaseWebActivity.this.toLong(item.get("ce_id"));
                    Message2 slide = new Message2(id, ce, 1, c, cm);
                    slide.moduleType = cm;
                    slide.extra = sid;
                    m.messages.add(slide);
                }
                BaseWebActivity.this.openModule(m);
            }

            @Override
            public NativeCallbacks.CallResult requestLogin(NativeCallbacks.JsCallback resultCallback) {
                BaseWebActivity activity = BaseWebActivity.this;
                // If SessionManager won't start a login, the page gets "invalid" before the
                // activity finishes. Otherwise ValidationCallback answers it later.
                if (!SessionManager.getInstance().login(activity.getApplicationContext(), activity.session, new ValidationCallback(activity, resultCallback))) {
                    resultCallback.result = "invalid";
                    resultCallback.run();
                    activity.finishWithResult();
                }
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void closeWindow(NativeCallbacks.JsCallback resultCallback) {
                BaseWebActivity.this.closeWindow();
            }

            @Override
            public NativeCallbacks.CallResult downloadFile(NativeCallbacks.JsCallback resultCallback, String url) {
                // The empty result is returned right away; the real true or false reaches the
                // callback later through startDownload.
                BaseWebActivity.this.startDownload(resultCallback, url);
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void openModulePoster(NativeCallbacks.JsCallback resultCallback, Long eventId, Long confType, Long moduleId, Long moduleType) {
                // Type 2 makes openModule go to openPosterModule; openModuleVideo below uses type
                // 1, which goes to dispatchModule.
                Message2 m = new Message2(eventId.intValue(), confType.intValue(), 2, moduleId.intValue(), moduleType.intValue());
                BaseWebActivity.this.openModule(m);
            }

            @Override
            public void openModuleVideo(NativeCallbacks.JsCallback resultCallback, Long eventId, Long confType, Long moduleId, Long moduleType) {
                Message2 m = new Message2(eventId.intValue(), confType.intValue(), 1, moduleId.intValue(), moduleType.intValue());
                BaseWebActivity.this.openModule(m);
            }

            @Override
            public void openURLExtern(NativeCallbacks.JsCallback resultCallback, String urlString) {
                // Hands the URL to whatever app handles ACTION_VIEW for it, so it opens outside
                // this WebView.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
                BaseWebActivity.this.startActivity(intent);
            }

            @Override
            public void openWindowURL(NativeCallbacks.JsCallback resultCallback, String urlString) {
                BaseWebActivity.this.openWindow(urlString);
            }

            @Override
            public NativeCallbacks.CallResult scanQRCode(NativeCallbacks.JsCallback resultCallback) {
                BaseWebActivity.this.startQrScan(resultCallback);
                return NativeCallbacks.emptyResult;
            }

            @Override
            public void showNavigationBar(NativeCallbacks.JsCallback resultCallback, Boolean visible) {
                BaseWebActivity.this.setNavigationBarVisible(visible);
            }

            @Override
            public void splitWindow(NativeCallbacks.JsCallback resultCallback, Long fraction) {
                // Any fraction above 0 turns split mode on, and 0 or below turns it off; the size
                // of the value is not used.
                BaseWebActivity.this.setSplitWindow(fraction.intValue() > 0);
            }
        };
        setupContent(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the page each time the activity becomes visible again.
        this.webView.dispatch("onVisible", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are routed in order: a pending QR scan takes its result first and clears
        // scanner, and request code 4 goes only to the purchase dialog. Other results may report a
        // closed module (request 2) or window (request 1) and then go to handleScopeResult.
        super.onActivityResult(requestCode, resultCode, intent);
        ScanResultHandler handler = this.scanner;
        if (handler != null && handler.handleResult(requestCode, intent)) {
            this.scanner = null;
            return;
        }
        if (requestCode == 4) {
            Fragment purchaseDialog = getSupportFragmentManager().findFragmentByTag("BUY_DIALOG");
            if (purchaseDialog != null) {
                purchaseDialog.onActivityResult(requestCode, resultCode, intent);
            }
            return;
        }
        if (AppUtils.isMaskedEqual(resultCode, 65536)) {
            Bundle data = intent.getExtras();
            if (requestCode == 2) {
                reportModuleClosed((MessageBase) data.getSerializable("scope"));
            } else if (requestCode == 1) {
                reportWindowClosed((String) data.get("url"));
            }
        }
        // the low 16 bits carry the scope result code
        int scopeCode = 65535 & resultCode;
        // Example: resultCode 65537 gives scopeCode 1, the code handleScopeResult acts on. A
        // resultCode of 0 skips it.
        if (scopeCode > 0) {
            handleScopeResult(scopeCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back presses are handled only by the page's onBack handler and
        // don't finish the activity here.
        this.webView.dispatch("onBack", new HashMap[0]);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // The view is removed from its parent before destroy(), and the field is cleared so
            // the null check above guards later calls.
            ViewGroup parent = (ViewGroup) this.webView.getParent();
            if (parent != null) {
                parent.removeView(this.webView);
            }
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = this.permissionCallbacks.get(requestCode);
        // An empty grantResults array, as when the request is cancelled, counts as denied. The
        // entry is removed after its one answer.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
        } else {
            callback.onResult(false);
        }
        this.permissionCallbacks.remove(Integer.valueOf(requestCode));
    }
}
