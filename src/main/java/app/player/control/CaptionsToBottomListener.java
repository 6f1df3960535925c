/*
 * Runs when the bottom bar's fade-out ends: it removes the bar from layout and moves the captions
 * view from the top panel into the bottom panel, showing it again only when captionsShown is set.
 */
package app.player.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class CaptionsToBottomListener extends AnimatorListenerAdapter {
    public final SlideViewer viewer;

    public CaptionsToBottomListener(SlideViewer viewer) {

        this.viewer = viewer;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        viewer.bottomBar.setVisibility(View.GONE);
        if (viewer.captionsView != null && viewer.captionsView.getParent() != viewer.bottomPanel) {
            if (viewer.captionsShown)
                viewer.captionsView.setVisibility(View.VISIBLE);
            viewer.topPanel.removeView(viewer.captionsView);
            viewer.bottomPanel.addView(viewer.captionsView);
        }
    }
}
