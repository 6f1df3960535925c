// Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer), which is not served.
// It decodes nothing: it reads the samples of the first track of its kind from its SampleSource
// and keeps the time of the last sample due, which moves the player's position.
package com.google.android.exoplayer;

import java.util.ArrayDeque;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    public static final long UNKNOWN_TIME_US = -1;
    private static final long READ_AHEAD_US = 100000;

    final SampleSource.SampleSourceReader source;
    private final String mimePrefix;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    int track = -1;
    boolean ended;
    long positionUs;
    private boolean inputEnded;
    private final ArrayDeque<Long> sampleTimesUs = new ArrayDeque<>();

    TrackRenderer(SampleSource source, String mimePrefix) {
        this.source = source.register();
        this.mimePrefix = mimePrefix;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    void onFormat(MediaFormat format) {
    }

    /** True once the source is prepared; then enables its first track of this kind, if any. */
    boolean prepare(long timeUs) {
        if (!source.prepare(timeUs))
            return false;
        for (int i = 0; i < source.getTrackCount() && track < 0; i++) {
            if (source.getFormat(i).mimeType.startsWith(mimePrefix)) {
                track = i;
                source.enable(i, timeUs);
            }
        }
        ended = track < 0;
        positionUs = timeUs;
        return true;
    }

    void seekTo(long timeUs) {
        positionUs = timeUs;
        sampleTimesUs.clear();
        inputEnded = false;
        ended = track < 0;
    }

    /**
     * Reads samples up to a tenth of a second ahead of timeUs, the few samples a decoder's buffers
     * hold, and moves the position to the last sample due by timeUs. True when a sample ahead is
     * held or the track has ended.
     */
    boolean render(long timeUs) {
        if (ended)
            return true;
        source.continueBuffering(track, timeUs);
        long discontinuityUs = source.readDiscontinuity(track);
        if (discontinuityUs != SampleSource.NO_DISCONTINUITY) {
            seekTo(discontinuityUs);
        }
        while (!inputEnded && (sampleTimesUs.isEmpty() || sampleTimesUs.peekLast() <= timeUs + READ_AHEAD_US)) {
            if (sampleHolder.data != null)
                sampleHolder.data.clear();
            int result = source.readData(track, timeUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                onFormat(formatHolder.format);
            } else if (result == SampleSource.SAMPLE_READ) {
                sampleTimesUs.add(sampleHolder.timeUs);
            } else {
                inputEnded = result == SampleSource.END_OF_STREAM;
                break;
            }
        }
        while (!sampleTimesUs.isEmpty() && sampleTimesUs.peekFirst() <= timeUs)
            positionUs = Math.max(positionUs, sampleTimesUs.pollFirst());
        ended = inputEnded && sampleTimesUs.isEmpty();
        return ended || !sampleTimesUs.isEmpty();
    }

    void release() {
        if (track >= 0)
            source.disable(track);
        source.release();
    }
}
