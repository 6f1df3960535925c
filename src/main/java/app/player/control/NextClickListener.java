/*
 * Click handler for the next button, moving playback to the following segment.
 */
package app.player.control;

import android.view.View;

import app.player.control.SlidePlayer.PlaybackBinding;

public class NextClickListener implements View.OnClickListener {
    public final VideoControlsView controls;

    public NextClickListener(VideoControlsView controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        PlaybackController controller = ((PlaybackBinding)controls.controller).owner.controller;
        // Does nothing on the last segment and seeks by the segment's own index field:
        // currentIndex 2 of 5 seeks to segments.get(3).index.
        if (controller.currentIndex < controller.segments.size() - 1) {
            controller.seekToSegment(controller.segments.get((controller.currentIndex + 1)).index);
        }
    }
}
