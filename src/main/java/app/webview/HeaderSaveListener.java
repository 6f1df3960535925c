/*
 * Volley success listener that writes the downloaded header bitmap as PNG to the private file
 * app-header, then runs the continuation callback.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

public class HeaderSaveListener implements com.android.volley.Response.Listener {

    private final LaunchActivity activity;
    private final Runnable callback;

    public HeaderSaveListener(LaunchActivity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResponse(Object result) {
        Bitmap response = (Bitmap) result;
        try {
            // Any exception while opening, compressing or closing is caught, and the callback
            // below still runs, so a failed save does not stop navigation.
            FileOutputStream out = activity.openFileOutput("app-header", Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 does not change the output.
            response.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
        }

        callback.run();
    }
}
