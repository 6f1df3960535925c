/*
 * Forwards each video size change from the renderer to every PlaybackListener in the controller's
 * listeners list, in iteration order, with the same four arguments.
 */
package app.player.control;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

/**
 * Passes the video renderer's size reports on to the PlaybackController's listeners.
 */
public class ViewerCallbackAdapter implements MediaCodecVideoTrackRenderer.EventListener {
    /**
     * The list is read on every call, so listeners added to the controller later are reached too.
     */
    public final PlaybackController source;

    public ViewerCallbackAdapter(PlaybackController source) {
        this.source = source;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlaybackController.PlaybackListener listener : source.listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
