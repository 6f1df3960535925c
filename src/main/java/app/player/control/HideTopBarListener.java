/*
 * Takes the top bar out of layout once its fade-out ends, so the transparent bar no longer takes
 * space or touches.
 */
package app.player.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideTopBarListener extends AnimatorListenerAdapter {
    public final SlideViewer viewer;

    public HideTopBarListener(SlideViewer viewer) {

        this.viewer = viewer;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        viewer.topBar.setVisibility(View.GONE);

    }
}
