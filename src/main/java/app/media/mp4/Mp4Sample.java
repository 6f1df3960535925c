package app.media.mp4;

import rational.Fraction;

public class Mp4Sample {
    public Fraction startTime, stopTime;
    public long timeUs, size;
    public boolean keyFrame;
    public Fraction endTime = null;
    public int trackIndex;
}
