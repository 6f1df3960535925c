/*
 * Shape drawable that paints its shape twice: first an opaque white fill, then a 2 pixel black
 * outline with round joins and caps and anti-aliasing.
 */
package app.webview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.dallania.ui.ZxingCaptureActivity;

public class OutlinedShapeDrawable extends ShapeDrawable {
    public OutlinedShapeDrawable(ZxingCaptureActivity zxingCaptureActivity, Shape s) {
        super(s);
    }

    @Override
    public void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // Works on a copy, so the drawable's own paint keeps its settings between draws. The
        // stroke paint copies the fill and changes only what differs.
        Paint fillpaint = new Paint(getPaint());
        fillpaint.setStyle(Paint.Style.FILL);
        fillpaint.setARGB(255, 255, 255, 255);
        super.onDraw(shape, canvas, fillpaint);

        Paint strokepaint = new Paint(fillpaint);
        strokepaint.setStyle(Paint.Style.STROKE);
        strokepaint.setStrokeWidth(2);
        strokepaint.setStrokeJoin(Paint.Join.ROUND);
        strokepaint.setStrokeCap(Paint.Cap.ROUND);
        strokepaint.setAntiAlias(true);
        strokepaint.setARGB(255, 0, 0, 0);
        super.onDraw(shape, canvas, strokepaint);

    }
}
