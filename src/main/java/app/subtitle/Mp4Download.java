/*
 * Holds the state of one MP4 fetch: URL, user agent, current downloader, moov bytes and a result
 * code, which the callbacks set to 1 or 2. listener routes errors to the owning SubtitleSource.
 * release tears the download down when the reference count reaches zero.
 */
package app.subtitle;

import app.download.DownloadManager2;
import app.download.Worker;

import java.net.URL;

public class Mp4Download {
    public URL url;
    public boolean loading;
    public int result;
    public int refCount;
    public Listener listener;
    public DownloadManager2 loader;
    public byte[] data;
    public String userAgent;

    public Mp4Download(URL url, String userAgent) {
        this.url = url;
        loading = false;
        result = 0;
        refCount = 1;
        listener = null;
        this.userAgent = userAgent;
    }

    public interface Listener {
    }

    /**
     * Records the status, then fails the owning source. That fail releases this object and clears
     * listener, so a later error only updates result.
     */
    public static void setError(Mp4Download mp4Download, int status) {
        mp4Download.result = status;

        if (mp4Download.listener != null) {
            LoadListener listener = (LoadListener) mp4Download.listener;
            SubtitleSource subtitle = listener.owner;
            SubtitleSource.fail(subtitle);
        }
    }

    /**
     * Calls after the count reaches zero do nothing.
     */
    public void release() {
        if (refCount == 0) {
            return;
        }

        refCount--;

        if (refCount == 0) {
            // stop the loading thread
            if (loader != null) {
                Worker worker = loader.worker;
                if (worker != null) {
                    worker.cancel();
                }
                loader.worker = null;
                loader.executor.shutdown();
                worker = loader.worker;
                if (worker != null) {
                    worker.cancel();
                }
                loader.worker = null;
            }

            data = null;
            loading = false;
            listener = null;
        }
    }
}
