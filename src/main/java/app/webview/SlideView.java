/*
 * Frame layout that draws one arrow bitmap, placed and faded by a Transform built from the slide's
 * keyframes for a playback time. setTime turns milliseconds into a frame number and folds the
 * keyframes up to that number into one Transform, which onDraw applies as a matrix and alpha. The
 * arrow is decoded once at construction, downsampled toward 24 by 36.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.FrameLayout;

import app.image2.BitmapDecoder;
import app.model.Frame;
import app.model.Transform;

import com.norvivel.esaacademy.R;

public class SlideView extends FrameLayout {

    public Frame slide;

    public void setSlide(Frame slide) {
        this.slide = slide;
    }

    public SlideView(Context context, Frame slide) {
        super(context);
        setSlide(slide);
        // The first decode reads only the bounds. The second decodes pixels at the sample size
        // chosen for 24 by 36, and inScaled false keeps density scaling from changing that size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.arrow, options);
        options.inSampleSize = BitmapDecoder.calculateInSampleSize(options, 24, 36);
        options.inJustDecodeBounds = false;
        arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow, options);
        // FrameLayout skips onDraw by default, so without this the arrow would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame != null) {
            // The same Matrix is reused on every draw instead of being allocated each frame.
            Matrix matrix = this.matrix;
            matrix.setValues(frame.buildMatrix());
            // The pre-translation is applied before the frame matrix, so bitmap point (9,5) maps
            // to where the transform sends the origin.
            matrix.preTranslate(-9, -5);
            Paint p = new Paint();
            // Hidden frames draw at alpha 0; otherwise alpha 0..1 scales to 0..255, e.g. 0.5
            // gives 127.
            p.setAlpha((int) (frame.hidden ? 0 : frame.alpha * 255));
            p.setAntiAlias(true);
            canvas.drawBitmap(arrow, matrix, p);
        }
        // Asking for another draw from inside onDraw keeps the view redrawing continuously.
        postInvalidate();
    }


    public void setTime(int ms) {
        // A non-animated slide ignores the time and keeps its current frame.
        if (!slide.animated) return;
        // ms is milliseconds scaled by slide.frameRate and rounded, e.g. 2500 with rate 2 gives
        // 5.
        int time = (int)Math.round(ms/1000d*slide.frameRate);
        this.frame = buildTransform(time);
        invalidate();
    }

    /**
     * Applies keyframes in list order while their ids are at most time, and stops at the first
     * larger id. For ids [0,10,20] and time 15 it applies entries 0 and 1. A time beyond
     * frameCount, an empty list, or a first id after time gives a default Transform. order is set
     * to time in every case.
     */
    private Transform buildTransform(int time) {
        Transform res;
        int n = slide.frameIds.size();
        if (slide.animated && time <= slide.frameCount && n != 0) {
            if (slide.frameIds.get(0) <= time) {
                res = new Transform();
                for (int k = 0; k < n; k++) {
                    if (slide.frameIds.get(k) <= time) {
                        Transform transform = slide.transforms.get(k);
                        if (transform.hasMatrix) {
                            // The matrix is cloned, so the hidden reset that writes into
                            // res.matrix cannot change the array buildMatrix returned.
                            res.matrix = transform.buildMatrix().clone();
                            res.hasMatrix = true;
                            res.hidden = false;
                        }
                        if (transform.hasAlpha) {
                            res.alpha = transform.alpha;
                            res.hidden = false;
                            res.hasAlpha = true;
                        }
                        // hidden resets to an identity matrix and full alpha, overriding earlier
                        // hasMatrix or hasAlpha entries.
                        if (transform.hidden) {
                            res.hidden = true;
                            res.hasMatrix = false;
                            res.hasAlpha = false;
                            // A new array is made only when no earlier keyframe has set a matrix.
                            if (res.matrix == null) res.matrix = new float[9];
                            res.matrix[0] = 1;
                            res.matrix[1] = 0;
                            res.matrix[2] = 0;
                            res.matrix[3] = 0;
                            res.matrix[4] = 1;
                            res.matrix[5] = 0;
                            res.matrix[6] = 0;
                            res.matrix[7] = 0;
                            res.matrix[8] = 1;
                            res.alpha = 1;
                        }
                    } else break;
                }
            } else {
                res = new Transform();
            }
        } else {
            res = new Transform();
        }
        res.order = time;
        return res;
    }

    /**
     * Null until setTime runs on an animated slide; onDraw draws nothing while it is null.
     */
    public Transform frame;

    public Matrix matrix = new Matrix();

    public Bitmap arrow;
}
