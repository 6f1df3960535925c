package app.media.mp4;

import java.util.List;

import rational.Fraction;

/**
 * Plain data holder. No field is validated or tied to another.
 */
public class SampleInfo {
    public boolean keyFrame;
    public int size;
    public long position;
    public Object extra;
    public int flags;
    public long durationUs;
    public int offset;
    public List<byte[]> data;
    public String mimeType;
    public Fraction format;

    public long timeUs;
    public int index;
}
