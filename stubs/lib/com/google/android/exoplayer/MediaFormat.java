// Stand-in for ExoPlayer r1's MediaFormat (com.google.android.exoplayer), which is not served;
// written from the app's callers.
package com.google.android.exoplayer;

import java.util.List;

/**
 * Two formats with equal fields are not equal here, as equals and hashCode come from Object;
 * ExoPlayer r1's MediaFormat compares them field by field.
 */
public final class MediaFormat {
    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final long subsampleOffsetUs;
    public final List<byte[]> initializationData;
    public final boolean adaptive;
    public final int maxWidth;
    public final int maxHeight;

    public MediaFormat(String trackId, String mimeType, int bitrate, int maxInputSize, long durationUs,
            int width, int height, int rotationDegrees, float pixelWidthHeightRatio, int channelCount,
            int sampleRate, String language, long subsampleOffsetUs, List<byte[]> initializationData,
            boolean adaptive, int maxWidth, int maxHeight) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.subsampleOffsetUs = subsampleOffsetUs;
        this.initializationData = initializationData;
        this.adaptive = adaptive;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public MediaFormat copyWithDurationUs(long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                rotationDegrees, pixelWidthHeightRatio, channelCount, sampleRate, language,
                subsampleOffsetUs, initializationData, adaptive, maxWidth, maxHeight);
    }
}
