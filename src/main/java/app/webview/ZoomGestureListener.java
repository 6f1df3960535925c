/*
 * Gesture listener for a LongPressView. A single tap becomes a click, a double tap becomes a zoom
 * in or a zoom to fit, and a fling becomes a pan animation. It reads and writes the view's public
 * fields directly, such as scale, center, state and the pending values, and builds the view's
 * ZoomAnimation for each animated move.
 */
package app.webview;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final LongPressView zoomView;

    public ZoomGestureListener(LongPressView zoomView) {
        this.zoomView = zoomView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        zoomView.performClick();
        return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // If double tap is disabled, the view is not ready or the center is unknown, the event
        // goes to onDoubleTapEvent instead.
        if (!zoomView.doubleTapEnabled || !zoomView.ready || zoomView.center == null) {
            return onDoubleTapEvent(e);
        }
        // The target is the smaller of minScale and maxScale. With 2 and 4 the target is 2, so
        // taps zoom in while scale is at most 1.8.
        float doubleTapZoomScale = Math.min(zoomView.minScale, zoomView.maxScale);
        // zoom in while below 90% of the double-tap scale, otherwise zoom out to fit the view
        boolean zoomIn = zoomView.scale <= doubleTapZoomScale * 0.9;

        if (!zoomIn) {
            // Zooming out fits the whole source. A 1080 by 1920 view over a 2160 by 1920 source
            // gives min(0.5, 1.0) = 0.5.
            doubleTapZoomScale = Math.min((float) zoomView.getWidth() / zoomView.getSWidth(), (float) zoomView.getHeight() / zoomView.getSHeight());
        }
        PointF vFocus = new PointF(e.getX(), e.getY());
        PointF sFocus = zoomView.viewToSourceCoord(vFocus);

        int state = zoomView.state;
        // In state 3 no animation starts; the target scale and the source focus are stored as
        // pending values instead.
        if (state == 3) {
            zoomView.currentAnimation = null;
            zoomView.pendingScale = doubleTapZoomScale;
            zoomView.pendingSourceCenter = sFocus;
            zoomView.pendingViewCenter = sFocus;
            zoomView.invalidate();
        } else if (state != 2 && zoomIn) {
            if (state == 1) {
                LongPressView.ZoomAnimation anim = zoomView.new ZoomAnimation(doubleTapZoomScale, sFocus, new PointF(e.getX(), e.getY()));
                anim.interpolator = zoomView.interpolator;
                anim.duration = -1;
                anim.interruptible = false;
                anim.start();
            }
        } else {
            LongPressView.ZoomAnimation anim = zoomView.new ZoomAnimation(doubleTapZoomScale, sFocus);
            anim.interpolator = zoomView.interpolator;
            anim.duration = -1;
            anim.interruptible = false;
            anim.start();
        }
        zoomView.invalidate();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Ignored when fling is off, the view is not ready, there is no center, a drag is in
        // progress, the finger moved at most 50 px on both axes, or both velocities are at most
        // 500.
        if (!zoomView.flingEnabled || !zoomView.ready || zoomView.center == null || ((Math.abs(e1.getX() - e2.getX()) <= 50 && Math.abs(e1.getY() - e2.getY()) <= 50) || (Math.abs(velocityX) <= 500 && Math.abs(velocityY) <= 500) || zoomView.isDragging)) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        PointF vTarget = zoomView.center;
        // The end point is the center moved by a quarter of the velocity, so velocityX 2000 adds
        // 500. It is then converted to the source point at the view middle. With width 1080, end
        // 100 and scale 2, that gives (540 - 100) / 2 = 220.
        float vTranslateXEnd = vTarget.x + (velocityX * 0.25f);
        float vTranslateYEnd = vTarget.y + (velocityY * 0.25f);
        float sx = ((float) (zoomView.getWidth() / 2) - vTranslateXEnd) / zoomView.scale;
        float sy = ((float) (zoomView.getHeight() / 2) - vTranslateYEnd) / zoomView.scale;
        LongPressView.ZoomAnimation anim = zoomView.new ZoomAnimation(new PointF(sx, sy));
        anim.setEasing(1);
        anim.interpolator = zoomView.interpolator;
        anim.duration = -1;
        anim.limitPan = false;
        anim.start();
        return true;
    }
}
