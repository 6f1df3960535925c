/*
 * Click handler for the play button that flips play-when-ready against the current playing state,
 * so playing pauses and anything else resumes. The icon is updated later by updateControls.
 */
package app.player.control;

import android.view.View;

import app.player.control.SlidePlayer.PlaybackBinding;

public class PlayPauseClickListener implements View.OnClickListener {
    public final VideoControlsView controls;

    public PlayPauseClickListener(VideoControlsView controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        if (((PlaybackBinding)controls.controller).isPlaying()) {
            ((PlaybackBinding)controls.controller).owner.controller.setPlayWhenReady(false);
            return;
        }
        ((PlaybackBinding)controls.controller).owner.controller.setPlayWhenReady(true);
    }
}
