// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer (com.google.android.exoplayer), which
// is not served. It plays nothing: it reads the source's first audio track (see TrackRenderer).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            Object eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super(source, "audio/");
    }
}
