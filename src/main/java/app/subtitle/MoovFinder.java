/*
 * Scans the file head fetched by SubtitleSource.load for the moov box. It then starts a second
 * ranged download of the whole box, handled by MoovParseCallback. No usable box gives error 1, and
 * a download failure gives error 2.
 */
package app.subtitle;

import app.download.Chunk;
import app.download.DownloadManager2;
import app.download.Worker;
import app.download.MuxerStateException;
import app.util.AppUtils;

public class MoovFinder implements Worker.Listener {
    public final Mp4Download owner;

    public MoovFinder(Mp4Download mp4Download) {
        owner = mp4Download;
    }

    @Override
    public void onChunk(long generation, Chunk result) {
        boolean found = false;
        int length = result.data.length;

        // Look for the 'moov' box type; the box size sits in the 4 bytes before it
        for (int i=0, moovSize=0; i<length; i++) {
            // i >= 4 leaves room for the size field before the type, and i+3 < length keeps all
            // four type bytes inside the chunk.
            if (i >= 4 && i+3 < length) {
                if (result.data[i] == 'm' &&
                    result.data[i+1] == 'o' &&
                    result.data[i+2] == 'o' &&
                    result.data[i+3] == 'v') {
                    long boxSize = AppUtils.readUnsignedInt(result.data, i-4);
                    // A box under 8 bytes cannot hold its own header, and one above
                    // Integer.MAX_VALUE cannot be cast to int. Both end the scan with found false.
                    if (boxSize < 8 || boxSize > Integer.MAX_VALUE) {
                        break;
                    }
                    found = true;
                    moovSize = (int) boxSize;
                    owner.loader = new DownloadManager2();
                    Worker.Task task = new Worker.Task();
                    task.url = owner.url;
                    // Chunk indexes equal file offsets because the head was fetched from offset 0,
                    // so a type at index 36 requests from 32.
                    task.ranges.add(new Worker.Range(i-4, moovSize));
                    task.userAgent = owner.userAgent;
                    owner.loader.start(task, new MoovParseCallback(owner));
                    break;
                }
            }
        }

        if (!found) {
            Mp4Download.setError(owner, 1);
        }
    }

    @Override
    public void onError(long generation, MuxerStateException error) {
        Mp4Download.setError(owner, 2);
    }

    @Override
    public void onComplete(long generation) {
    }
}
