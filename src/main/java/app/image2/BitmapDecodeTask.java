/*
 * Decodes the first file given to execute into a bitmap sampled down toward reqWidth by reqHeight
 * on a background thread. It then passes the bitmap and the caller's token to the listener on the
 * main thread.
 */
package app.image2;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

public class BitmapDecodeTask extends AsyncTask<File, Void, Bitmap> {
    public final int reqWidth;
    public final int reqHeight;
    public final BitmapListener callback;
    public final Object token;

    public BitmapDecodeTask(BitmapDecoder decoder, int width, int height, BitmapListener listener, Object token) {
        reqWidth = width;
        reqHeight = height;
        callback = listener;
        this.token = token;
    }

    @Override
    public Bitmap doInBackground(File... files) {
        return BitmapDecoder.decodeSampledBitmap(files[0], reqWidth, reqHeight);
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap, token);
    }
}
