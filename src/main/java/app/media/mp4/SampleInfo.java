/*
 * Describes one MP4 track: its type, id, timescale and duration, video size, audio channel count
 * and sample rate, MIME type and codec setup data.
 */
package app.media.mp4;

import java.util.List;

import rational.Fraction;

public class SampleInfo {
    public boolean enabled;
    public int channelCount;
    public long timescale;
    public Object extra;
    public int width;
    public long trackId;
    public int height;
    public List<byte[]> initializationData;
    public String mimeType;
    public Fraction duration;

    public long sampleRate;
    /** 1 video, 2 audio, 3 timed text, 4 other. */
    public int trackType;
}
