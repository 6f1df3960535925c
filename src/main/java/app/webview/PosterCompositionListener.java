/*
 * Slide listener for the poster activity that acts only on close; the slide, range and time events
 * do nothing. On close it removes the video container and releases any video renderer, clears the
 * poster's current region and runs the activity's zoom task.
 */
package app.webview;

import android.widget.FrameLayout;

import app.player.control.SlideViewer;

import com.norvivel.esaacademy.R;
import com.dallania.ui.EPosterCompositionActivity;

public class PosterCompositionListener implements SlideViewer.SlideListener {

    public PosterCompositionListener(EPosterCompositionActivity poster) {
        this.poster = poster;
    }

    public final EPosterCompositionActivity poster;

    @Override
    public void onClose() {
        if (poster.videoRenderer != null) {
            ((FrameLayout)poster.findViewById(R.id.posterFrameLayout)).removeView(poster.videoContainer);
            poster.videoRenderer.release();
            poster.videoRenderer = null;
            // Reset together with releasing the renderer, so no slide index stays set once its
            // video is gone.
            poster.currentSlideIndex = -1;
        }
        poster.posterView.setCurrentRegion(null);
        try {
            // Any exception from the zoom task is swallowed, so onClose always returns normally.
            poster.zoomToRegionTask.call();
        } catch(Exception e) {
        }
    }

    @Override
    public void onSlideChanged(int index) {

    }

    @Override
    public void onRangeChanged(int start, int length) {

    }

    @Override
    public void onTimeChanged(int index, int time) {

    }
}
