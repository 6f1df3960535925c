/*
 * Turns a LoadTask's incoming image stream into the task's bitmap, and a stopped load closes the
 * stream, deletes any temp file and stores null. With a temp file, the stream supplies only the
 * bounds and the sampled decode rereads the temp file, so the full data must already be there.
 * Without one, the stream is decoded at full size.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StreamBitmapLoader extends ByteLoader {
    public StreamBitmapLoader(String name, LoadTask loadTask) {
        super(loadTask);
    }

    @Override
    public void handlePart(InputStream in) {
        Bitmap bitmap;

        if (stopped) {
            BitmapDecoder.close(in);
            if (request.tempFile != null) {
                request.tempFile.delete();
            }
            request.setBitmap(null);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();

            if (request.tempFile != null) {
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                BitmapDecoder.close(in);
                // Sampling targets the task's width and height, using the same rule as
                // BitmapDecoder.
                options.inSampleSize = BitmapDecoder.calculateInSampleSize(options, request.width, request.height);
                options.inJustDecodeBounds = false;

                try {
                    in = new FileInputStream(request.tempFile);
                } catch (FileNotFoundException ex) {
                    in = null;
                    ex.printStackTrace();
                }

                bitmap = BitmapFactory.decodeStream(in, null, options);
                BitmapDecoder.close(in);
                request.setBitmap(bitmap);
            } else {
                // This branch leaves the stream open.
                bitmap = BitmapFactory.decodeStream(in, null, options);
                request.setBitmap(bitmap);
            }
        }
    }
}
