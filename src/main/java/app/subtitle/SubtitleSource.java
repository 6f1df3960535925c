/*
 * Loads subtitle cue times from a remote MP4. load starts a 100-byte head fetch, and MoovFinder,
 * MoovParseCallback and IntroCheckCallback carry the work through callbacks that end in finish or
 * fail. Both set finished and call onLoadComplete on the listener; fail also sets status 1 and
 * releases the download.
 */
package app.subtitle;

import app.download.DownloadManager2;
import app.download.Worker;
import app.media.mp4.SampleSource;
import rational.Fraction;

import com.dallania.media.format.mp4.Mp4Jni;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SubtitleSource implements SampleSource {
    public boolean started = false;
    public boolean finished = false;
    public boolean introFound = false;

    public String userAgent;
    public URL url;
    public int status = 0;
    public Mp4Download downloader;

    public Callback listener = null;
    public List<Fraction> cues;
    public Fraction durationInfo;

    public ByteBuffer buffer;
    public Mp4Jni parser = null;

    public SubtitleSource() {
        cues = new ArrayList<Fraction>();
    }

    /**
     * Only the first call starts loading, and it returns false because the result arrives later.
     * Repeat calls return finished.
     */
    public boolean load(URL url, String userAgent) {
        if (started) {
            return finished;
        } else {
            started = true;
        }

        this.url = url;
        this.userAgent = userAgent;
        downloader = new Mp4Download(url, userAgent);
        downloader.listener = new LoadListener(this);

        // On the Mp4Download just created, result is 0, data is null and loading is false, so the
        // head fetch starts.
        if (downloader.result <= 0 && (downloader.data == null || downloader.data.length <= 0) && !downloader.loading) {
            // Fetch the file head to locate the 'moov' box
            downloader.loading = true;
            downloader.loader = new DownloadManager2();
            Worker.Task task = new Worker.Task();
            task.url = downloader.url;
            // MoovFinder searches only these first 100 bytes for the moov box.
            task.ranges.add(new Worker.Range(0L, 100L));
            task.userAgent = downloader.userAgent;
            downloader.loader.start(task, new MoovFinder(downloader));
        } else {
            return false;
        }

        return false;
    }

    public final void finish() {
        finished = true;

        if (listener != null) {
            listener.onLoadComplete();
        }
    }

    public static void fail(SubtitleSource source) {
        source.finished = true;
        source.status = 1;
        if (source.downloader != null) {
            source.downloader.release();
        }
        source.downloader = null;

        if (source.listener != null) {
            source.listener.onLoadComplete();
        }
    }
}
