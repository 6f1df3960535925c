/*
 * Volley error listener that ignores the error and runs the given callback. A failed header
 * download therefore continues the same way a saved one does.
 */
package app.webview;

public class HeaderErrorListener implements com.android.volley.Response.ErrorListener {
    private final Runnable errorCallback;

    public HeaderErrorListener(LaunchActivity activity, Runnable callback) {
        errorCallback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        errorCallback.run();
    }
}
