// Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer), which is not served.
// It decodes nothing: it reads the samples of the first track of its kind from its SampleSource
// and keeps the time of the last sample due, which moves the player's position.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    public static final long UNKNOWN_TIME_US = -1;

    final SampleSource.SampleSourceReader source;
    private final String mimePrefix;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    int track = -1;
    boolean ended;
    long positionUs;
    private long pendingUs = -1;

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
        pendingUs = -1;
        ended = track < 0;
    }

    /** Reads the samples due by timeUs; true when the next sample is ahead of timeUs or the track ended. */
    boolean render(long timeUs) {
        if (ended)
            return true;
        source.continueBuffering(track, timeUs);
        long discontinuityUs = source.readDiscontinuity(track);
        if (discontinuityUs != SampleSource.NO_DISCONTINUITY) {
            positionUs = discontinuityUs;
            pendingUs = -1;
        }
        while (true) {
            if (pendingUs >= 0) {
                if (pendingUs > timeUs)
                    return true;
                positionUs = pendingUs;
                pendingUs = -1;
            }
            if (sampleHolder.data != null)
                sampleHolder.data.clear();
            int result = source.readData(track, timeUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                onFormat(formatHolder.format);
            } else if (result == SampleSource.SAMPLE_READ) {
                pendingUs = sampleHolder.timeUs;
            } else {
                ended = result == SampleSource.END_OF_STREAM;
                return ended;
            }
        }
    }

    void release() {
        if (track >= 0)
            source.disable(track);
        source.release();
    }
}
