/*
 * Click handler for the previous button, stepping playback back one segment.
 */
package app.player.control;

import android.view.View;

import app.player.control.SlidePlayer.PlaybackBinding;

public class PreviousClickListener implements View.OnClickListener {
    public final VideoControlsView controls;

    public PreviousClickListener(VideoControlsView controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        PlaybackController controller = ((PlaybackBinding)controls.controller).owner.controller;
        // Ignored on the first segment. Otherwise currentIndex 3 seeks to segments.get(2).index,
        // the segment's own index field.
        if (controller.currentIndex > 0) {
            controller.seekToSegment(controller.segments.get((controller.currentIndex - 1)).index);
        }
    }
}
