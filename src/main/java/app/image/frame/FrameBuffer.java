/*
 * Pairs a list of byte-array samples with a separate sample count.
 */
package app.image.frame;

import java.util.List;

public class FrameBuffer {
    public int sampleCount;
    public List<byte[]> samples;
}
