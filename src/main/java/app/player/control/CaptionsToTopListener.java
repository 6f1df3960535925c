/*
 * Runs when the bottom bar's fade-in ends: it shows the captions view again when captionsShown is
 * set and, unless it is already there, moves it from the bottom panel back into the top panel.
 */
package app.player.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class CaptionsToTopListener extends AnimatorListenerAdapter {
    public final SlideViewer viewer;

    public CaptionsToTopListener(SlideViewer viewer) {

        this.viewer = viewer;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (viewer.captionsView != null) {
            if (viewer.captionsShown)
                viewer.captionsView.setVisibility(View.VISIBLE);
            if (viewer.captionsView.getParent() != viewer.topPanel) {
                viewer.bottomPanel.removeView(viewer.captionsView);
                viewer.topPanel.addView(viewer.captionsView);
            }
        }
    }
}
