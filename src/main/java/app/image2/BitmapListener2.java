/*
 * Receives download progress, then the resulting image stream or null, with a token.
 */
package app.image2;

import java.io.InputStream;

public interface BitmapListener2 {
    public void onProgress(int progress, int length);

    public void onStream(InputStream stream, Object obj);
}
