// Stand-in for ExoPlayer r1's MediaCodecSelector (com.google.android.exoplayer), which is not
// served; the stand-in renderers use no codec.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
