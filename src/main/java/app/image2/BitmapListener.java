/*
 * Callbacks for a bitmap load: progress as a count out of a length, then the loaded bitmap with an
 * extra object.
 */
package app.image2;

import android.graphics.Bitmap;

public interface BitmapListener {
    public void onProgress(int progress, int length);

    public void onBitmapLoaded(Bitmap bitmap, Object obj);
}
