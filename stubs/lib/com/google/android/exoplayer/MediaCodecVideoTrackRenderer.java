// Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer (com.google.android.exoplayer), which
// is not served. It decodes nothing: it reads the source's first video track (see TrackRenderer)
// and reports the video size of the formats it reads when the size changes.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    public Object surface;
    private int reportedWidth = -1, reportedHeight = -1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        // videoScalingMode, allowedJoiningTimeMs and maxDroppedFrameCountToNotify are ignored;
        // ExoPlayer r1 uses them for scaling, joining and dropped-frame reports.
        super(source, "video/");
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            // The surface is only kept; no frame is ever drawn to it.
            surface = message;
        }
    }

    @Override
    void onFormat(final MediaFormat format) {
        if (eventHandler != null && eventListener != null
                && (format.width != reportedWidth || format.height != reportedHeight)) {
            reportedWidth = format.width;
            reportedHeight = format.height;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onVideoSizeChanged(format.width, format.height, format.rotationDegrees,
                            format.pixelWidthHeightRatio);
                }
            });
        }
    }
}
