/*
 * Works out how far a bitmap file should be subsampled to fit a view. The constructor takes the
 * view's current width and height as the target, and decodeFromPath then reads only the file's
 * bounds. It records those bounds in loadedWidth and loadedHeight, and picks a power-of-two
 * inSampleSize along with RGB_565 and dithering options.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.webview.PosterView;

public class BitmapLoader {
    public int loadedWidth = 0;
    public int loadedHeight = 0;
    public int targetWidth = 0;
    public int targetHeight = 0;
    public String path = null;

    public PosterView view = null;

    /**
     * view must be non-null here, because its size is read before any check; before layout,
     * getWidth and getHeight return 0, which makes the target 0x0.
     */
    public BitmapLoader(String path, PosterView view) {
        super();

        this.view = view;
        this.targetWidth = view.getWidth();
        this.targetHeight = view.getHeight();

        decodeFromPath(path);
    }

    /**
     * path is stored before the checks, so a null path still replaces the previous one before
     * returning.
     */
    public void decodeFromPath(String path) {
        this.path = path;
        if (this.path == null) {
            return;
        }
        if (this.view == null) {
            return;
        }
        if (path == null) {
            return;
        }

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.path, options);
            // Calculate inSampleSize
            int reqWidth = this.targetWidth;
            int reqHeight = this.targetHeight;
            int inSampleSize = 1;

            final int height = options.outHeight;
            final int width = options.outWidth;

            // Example: a 4000x3000 file for a 1000x750 view gives halves 2000 and 1500; at 1 both
            // exceed the target so the size doubles to 2, then 1500/2 = 750 is not above 750, so 2
            // is kept.
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;

            options.inJustDecodeBounds = false;

            // These are the full file dimensions from the bounds pass, not the subsampled size.
            this.loadedWidth = options.outWidth;
            this.loadedHeight = options.outHeight;

            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
