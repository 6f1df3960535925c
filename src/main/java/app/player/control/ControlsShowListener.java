/*
 * Listener for the top bar's fade-in; it keeps nothing and acts on no animation event.
 */
package app.player.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ControlsShowListener extends AnimatorListenerAdapter {

    public ControlsShowListener(SlideViewer sv) {

    }
    @Override
    public void onAnimationEnd(Animator animator) {
    }
}
