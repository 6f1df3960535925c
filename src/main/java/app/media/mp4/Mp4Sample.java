/*
 * One sample's timing, file byte range, key-frame flag and source track index.
 */
package app.media.mp4;

import rational.Fraction;

public class Mp4Sample {
    public Fraction decodeTime, duration;
    public long offset, size;
    public boolean keyFrame;
    public Fraction presentationTime = null;
    public int trackIndex;
}
