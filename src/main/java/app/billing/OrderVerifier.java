/*
 * Sends a purchase commit to a server and reports the result through a ResultCallback.
 * commitPurchase builds the URL through listener and URL-encodes the receipt as the POST body.
 * postRequest runs the HTTPS exchange on a new thread and posts a ServerResponse to a Handler
 * bound to the calling thread. There handleMessage passes it to a PurchaseResponseRelay, whose
 * handleResult call turns the status and parsed body into onSuccess or onFailure.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.AppConfig;
import app.config2.GroupInfo;

public class OrderVerifier implements Handler.Callback
{
    public interface ResultCallback
    {
        void onSuccess(String product, String token);
        void onFailure(BillingException e);
    }

    public GroupInfo listener;

    /**
     * Filled by parseResponse; a key that is missing or of the wrong type leaves the default, so
     * an empty token and an errorNumber of 0 mean the server sent neither.
     */
    public class ResponseData
    {
        public String token = "";
        public int errorNumber = 0;
        public String error = "";
        public String product = "";
    }

    /**
     * Carries the result from the worker thread to the handler; code stays 0 if no status was
     * read, and body stays null when nothing could be parsed.
     */
    public class ServerResponse
    {
        public JSONObject body;
        public int code;
        public ResponseListener responseListener;
    }

    public OrderVerifier (GroupInfo listener) {
        this.listener = listener;
    }


    public interface ResponseListener
    {
        void onResponse (ServerResponse serverResponse);
    }

    /**
     * Each value is URL-encoded as UTF-8; if encoding fails the callback gets SystemException(-4)
     * at once and no request is made.
     */
    public void commitPurchase(Context context, String token, String orderId, String receipt, ResultCallback callback) {
        String url;
        try {
            url = listener.buildUrl (context,
                    "type=buy",
                    "action=commit",
                    "token=" + URLEncoder.encode (token,"UTF-8"),
                    "transaction_id=" + URLEncoder.encode(orderId,"UTF-8"),
                    "group=" + String.valueOf(listener.groupConfig.groupId));
        }
        catch (UnsupportedEncodingException ex)
        {
            callback.onFailure(new SystemException (-4));
            return;
        }

        String data;
        try {
            // Only the receipt goes in the request body, so postRequest sees non-empty data and
            // sends a POST.
            data = "receipt=" + URLEncoder.encode (receipt,"UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            callback.onFailure(new SystemException (-4));
            return;
        }

        // Response Handler
        ResponseListener responseListener = new PurchaseResponseRelay (this, callback);

        // Send by POST method
        postRequest(context, url, data, responseListener);
    }

    /**
     * Maps a response to one callback. For example, code 200 with payload token "t" and product
     * "p" gives onSuccess("p", "t"), while code 200 with errorno 3 and error "x" and no token
     * gives ResponseException(8003, "x").
     */
    public static void handleResult (OrderVerifier orderVerifier, ResultCallback callback, ServerResponse serverResponse)
    {
        ResponseException re;
        BillingException e;

        if (serverResponse.code == 200 && serverResponse.body != null) {
            ResponseData responseData = orderVerifier.parseResponse(serverResponse.body);
            if (!TextUtils.isEmpty(responseData.token)) {
                callback.onSuccess(responseData.product,responseData.token);
                return;
            }
            else {
                // With no token, a positive server error number is offset by 8000; with neither a
                // token nor an error number the result is ResponseException(9996).
                if (responseData.errorNumber > 0)
                    re = new ResponseException (responseData.errorNumber + 8000, responseData.error);
                else {
                    e = new ResponseException (9996, "");
                    callback.onFailure(e);
                    return;
                }
            }
        }
        else {
            // A non-200 status with a JSON body still uses the server's error number, or 9999 with
            // its error text when errorno is absent or not positive.
            if (serverResponse.code > 0 && serverResponse.body != null) {
                ResponseData responseData = orderVerifier.parseResponse(serverResponse.body);
                if (responseData.errorNumber > 0) {
                    re = new ResponseException (responseData.errorNumber + 8000, responseData.error);
                }
                else {
                    re = new ResponseException (9999, responseData.error);
                }
            }
            else {
                // Here no status was read or the body is null: 200 without a parseable body is
                // SystemException(-1), while e.g. 404 with an HTML page becomes 9999 with the
                // status in the message.
                if (serverResponse.code == 200 && serverResponse.body == null) {
                    e = new SystemException (-1);
                    callback.onFailure(e);
                    return;
                }
                else {
                    re = new ResponseException (9999, "Server Return Code ("+serverResponse.code+")");
                }
            }
        }

        callback.onFailure(re);
    }

    /**
     * Reads error and errorno at the top level and product and token inside payload, each guarded
     * on its own so one bad key does not stop the rest.
     */
    public final ResponseData parseResponse(JSONObject serverResponse) {
        ResponseData data = new ResponseData();

        // Parse
        try { data.error = serverResponse.getString("error"); } catch (JSONException e) {}

        try { data.errorNumber = serverResponse.getInt("errorno"); } catch (JSONException e) {}

        JSONObject payload = null;
        try { payload = serverResponse.getJSONObject("payload"); } catch (JSONException e) {}
        if (payload != null) {
            try { data.product = payload.getString("product"); } catch (JSONException e) {}
            try { payload.getString("status"); } catch (JSONException e) {}
            try { payload.getInt("u_id"); } catch (JSONException e) {}
            try { payload.getString("action"); } catch (JSONException e) {}
            try { data.token = payload.getString("token"); } catch (JSONException e) {}
        }

        return data;
    }

    /**
     * Runs the request on a new thread and delivers through a Handler built on the calling thread,
     * which therefore needs a Looper; non-empty data means POST, otherwise GET.
     */
    public final void postRequest(final Context context, final String url, final String data, final ResponseListener _responseListener) {
        // User Agent
        final String userAgent = AppConfig.getInstance(context).getAgent(context);

        // Handler
        final Handler handler = new Handler(this);

        new Thread(new Runnable() {
            public void run() {

                ResponseListener responseListener = _responseListener;
                ServerResponse serverResponse = new ServerResponse();
                serverResponse.responseListener = responseListener;

                try {

                    HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
                    c.setRequestProperty("User-Agent", userAgent);

                    if (data != null && !data.isEmpty()) {
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setDoInput(true);

                        byte[] dataBytes = data.getBytes("UTF8");
                        // Content-Length counts UTF-8 bytes, not characters, so it matches what is
                        // written below.
                        c.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
                        c.setUseCaches(false);

                        DataOutputStream wr = new DataOutputStream(c.getOutputStream());
                        wr.write(dataBytes);
                        wr.flush();
                        wr.close();
                    } else {
                        c.setDoInput(true);
                        c.connect();
                    }

                    InputStream is;
                    // The status is stored before the body is read, so it survives any failure
                    // reading the stream.
                    serverResponse.code = c.getResponseCode();
                    c.getHeaderField("Content-Type");
                    // HttpsURLConnection throws IOException from getInputStream for error
                    // statuses, so the error stream is read instead and a server's JSON error body
                    // still reaches handleResult.
                    try {
                        is = c.getInputStream();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        is = null;
                    } catch (IOException ex) {
                        is = c.getErrorStream();
                    }

                    // No stream to read: the response goes out with its status and a null body.
                    if (is == null) {
                        Message message = handler.obtainMessage(1, serverResponse);
                        message.sendToTarget();
                        return;
                    }

                    //Creating a String from Stream
                    byte[] temp = new byte[100];  //read in chunks of 100 bytes
                    int numRead = 0;
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    try {
                        while ((numRead = is.read(temp)) != -1) {
                            bas.write(temp, 0, numRead);
                        }
                    } catch (IOException e) {
                        is.close();
                        bas.close();

                        Message message = handler.obtainMessage(1, serverResponse);
                        message.sendToTarget();
                        return;
                    }
                    try {
                        bas.flush();
                    } catch (IOException e) {
                    }

                    //Casting ByteArrayOutputStream as a String
                    String strByteArray;
                    try {
                        strByteArray = bas.toString("utf-8");

                        JSONObject jsonResponse;
                        try {
                            // Text that is not a JSON object leaves body null, which handleResult
                            // treats like an empty response.
                            jsonResponse = new JSONObject(strByteArray);
                        } catch (JSONException e) {
                            jsonResponse = null;
                        }
                        serverResponse.body = jsonResponse;

                        Message message = handler.obtainMessage(1, serverResponse);
                        message.sendToTarget();

                        // Closing streams
                        is.close();
                        bas.close();
                        c.disconnect();
                        return;

                    } catch (IOException ex) {
                    }
                } catch (IOException ex) {
                }

                // Reached when an IOException escapes connecting, writing or decoding; the
                // response goes out with whatever status was already set, 0 if none.
                Message message = handler.obtainMessage(1, serverResponse);
                message.sendToTarget();

            }
        }).start();

    }


    /**
     * Runs on the Handler's thread; returning false lets the Handler's own handleMessage run
     * afterwards, which for a plain Handler does nothing.
     */
    @Override
    public boolean handleMessage(Message message) {
        ServerResponse response = (ServerResponse) message.obj;
        response.responseListener.onResponse (response);
        return false;
    }
}
