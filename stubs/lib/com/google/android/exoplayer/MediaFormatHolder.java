// Stand-in for ExoPlayer r1's MediaFormatHolder (com.google.android.exoplayer), which is not
// served; written from the app's callers.
package com.google.android.exoplayer;

public final class MediaFormatHolder {
    public MediaFormat format;
}
