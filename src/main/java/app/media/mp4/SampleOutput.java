package app.media.mp4;

/**
 * Reads the samples of an MP4 in file order.
 */
public interface SampleOutput {
    void release();

    Mp4Sample readSample(boolean reverse);
}
