/*
 * Takes the downloaded moov box, checks it against its own size field, and hands a copy to the
 * Mp4Jni parser of the owning SubtitleSource. For each track of type 3 with MIME text/tx3g it adds
 * one cue per sample: start times from stts plus any ctts offsets, in the track's timescale. When
 * the first sample is 14 bytes it fetches that sample for IntroCheckCallback; otherwise, or with
 * no such track, it finishes the source. A size mismatch reports error 1, and a download failure
 * error 2.
 */
package app.subtitle;

import app.download.Chunk;
import app.download.DownloadManager2;
import app.download.Worker;
import app.download.MuxerStateException;
import app.media.mp4.SampleInfo;
import rational.Fraction;
import app.util.AppUtils;

import com.dallania.media.format.mp4.Mp4Jni;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeMap;

public class MoovParseCallback implements Worker.Listener {
    public final Mp4Download owner;

    public MoovParseCallback(Mp4Download mp4Download) {
        owner = mp4Download;
    }

    @Override
    public void onChunk(long generation, Chunk result) {
        if (result.data == null || result.data.length < 8) {
            Mp4Download.setError(owner, 1);
            return;
        }

        // The box's leading size field must match the bytes received, so a short or overlong range
        // read is rejected.
        int length = (int) AppUtils.readUnsignedInt(result.data, 0);

        if (length != result.data.length) {
            Mp4Download.setError(owner, 1);
            return;
        }

        owner.data = result.data;

        // after an error the listener is cleared, and nothing more is done
        if (owner.listener != null) {
            LoadListener listener = (LoadListener) owner.listener;
            SubtitleSource source = listener.owner;
            // The bytes are copied into a direct buffer before release, because releasing the
            // download clears its data and listener.
            source.buffer = ByteBuffer.allocateDirect(owner.data.length);
            source.buffer.put(owner.data);
            source.parser = new Mp4Jni(source.buffer);
            source.downloader.release();
            source.downloader = null;

            Mp4Jni parser = source.parser;

            boolean found = false;
            TreeMap<?, ?> moov = parser.getMoov();

            // Movie duration over movie timescale, so 90000/1000 means 90 seconds.
            source.durationInfo = new Fraction((Long) moov.get("duration"), (Integer) moov.get("timescale"));
            int trackCount = ((List) (parser.getMoov().get("tracks"))).size();
            for (int i=0; i<trackCount; i++) {
                SampleInfo track = parser.getTrack(i);

                if (track.trackType == 3) {
                    if (track.mimeType.equals("text/tx3g")) {
                        TreeMap<String, Object> map = (TreeMap) ((List) (moov.get("tracks"))).get(i);
                        int timescale = ((Long) map.get("timescale")).intValue();

                        long[] stts = (long[]) map.get("stts");
                        long[] stsz = (long[]) map.get("stsz");
                        long[] stco = (long[]) map.get("stco");
                        long[] stsc = (long[]) map.get("stsc");
                        long[] ctts = (long[]) map.get("ctts");

                        // Start time of every sample
                        long time = 0;
                        // stts holds count and delta pairs: [3, 1000, 2, 500] gives starts 0,
                        // 1000, 2000, 3000 and 3500.
                        for (int j=0, k=0; j<stts.length/2; j++) {
                            long sampleCount = stts[k];
                            long sampleTime = stts[k + 1];

                            for (int l=0; l<sampleCount; l++) {
                                source.cues.add(new Fraction(time, timescale));
                                time += sampleTime;
                            }

                            k += 2;
                        }

                        if (ctts != null && ctts.length > 0) {
                            // ctts pairs add a per-sample offset. c walks the cues in sample
                            // order, so [5, 200] adds 200 to the first five numerators.
                            for (int j=0, c=0; j<ctts.length; j=j+2) {
                                long sampleCount = ctts[j];
                                long sampleOffset = ctts[j + 1];

                                for (long l=0; l<sampleCount; l++, c++) {
                                    source.cues.get(c).numerator += sampleOffset;
                                }
                            }
                        }

                        // check the size of the first sample
                        if (source.cues.size() > 1 && stsz[0] == 14) {
                            // The first chunk offset is where the first sample starts, since that
                            // sample opens the first chunk.
                            long firstOffset = stco[0];
                            long firstLength = stsz[0];

                            if (source.url != null) {
                                if (source.cues.size() > 1 && firstLength == 14) {
                                    DownloadManager2 downloader = new DownloadManager2();
                                    Worker.Task task = new Worker.Task();
                                    task.url = source.url;
                                    task.ranges.add(new Worker.Range(firstOffset, firstLength));
                                    task.userAgent = source.userAgent;
                                    // IntroCheckCallback finishes the source after the check.
                                    downloader.start(task, new IntroCheckCallback(source));
                                } else {
                                    source.finish();
                                }
                            }
                        } else {
                            source.finish();
                        }

                        found = true;
                    }
                }
            }

            // With no matching text track the load still completes, leaving the cues empty.
            if (!found) {
                source.finish();
            }
        }
    }

    @Override
    public void onError(long generation, MuxerStateException error) {
        // Uses the same code 2 as MoovFinder for a failed download.
        Mp4Download.setError(owner, 2);
    }

    @Override
    public void onComplete(long generation) {
    }
}
