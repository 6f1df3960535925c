/*
 * Decodes image files at reduced size in two passes. A bounds-only decode reads the dimensions,
 * calculateInSampleSize turns them into a sampling factor, and a second decode from a freshly
 * opened stream produces the bitmap. close is shared with the stream-based loader.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder extends ImageCache {
    public BitmapDecoder() {

    }

    /**
     * Uses the side picked by the width > height test. For 2000x1000 with a 400x300 request,
     * height 1000 against 300 gives round(3.33) = 3. If neither side exceeds its request, the
     * factor stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Ratio of the shorter side to its requested size
            final float size;
            final float reqSize;
            if (width > height) {
                size = (float) height;
                reqSize = (float) reqHeight;
            } else {
                size = (float) width;
                reqSize = (float) reqWidth;
            }

            inSampleSize = Math.round(size / reqSize);
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        FileInputStream stream;
        FileInputStream stream2;

        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            stream = null;
            ex.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. It consumes
        // the stream, so the file is reopened below.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        close(stream);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        try {
            stream2 = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            stream2 = null;
            ex.printStackTrace();
        }

        bitmap = BitmapFactory.decodeStream(stream2, null, options);
        close(stream2);

        return bitmap;
    }

    /**
     * Ignores null, so callers can pass a stream whose open failed.
     */
    static void close(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
