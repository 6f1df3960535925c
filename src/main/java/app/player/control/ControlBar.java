/*
 * A control bar for a slide viewer, with a row of rounded buttons pinned to the left edge and
 * another pinned to the right. The constructor builds a RelativeLayout that holds two horizontal
 * LinearLayouts and puts a Done button first on the left one. createButton styles each button and
 * wires its click to an integer action code. The click handler reaches the slide viewer through
 * the listener set by setEvent, so setEvent has to be called before any button is clicked.
 */
package app.player.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.AppUtils;

import com.norvivel.esaacademy.R;

import java.util.ArrayList;

public class ControlBar extends FrameLayout {
    public static final int defaultFlags;
    /**
     * Holds only the buttons added through addButton. The Done button made in the constructor is
     * never stored here.
     */
    public ArrayList<ButtonInfo> buttons = new ArrayList<>();
    /**
     * The click handler casts this to SlideViewer.ControlHandler, so any other ControlListener
     * implementation fails on the first click.
     */
    public ControlListener listener;
    public LinearLayout leftBar, rightBar;

    static {
        defaultFlags = 0;
    }

    public ControlBar(Context context) {
        super(context);
        // The inner layout spans the full width so that leftBar and rightBar can be pinned to its
        // opposite edges by their ALIGN_PARENT rules.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setLayoutParams(lParams);
        this.addView(layout);
        leftBar = new LinearLayout(getContext());
        leftBar.setOrientation(LinearLayout.HORIZONTAL);
        rightBar = new LinearLayout(getContext());
        rightBar.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        leftBar.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rightBar.setLayoutParams(lp);

        // Action 1 closes the viewer. This button is created before any addButton call, so it
        // always sits first on the left bar.
        ButtonInfo doneButton = createButton(R.string.doneLabel, 1);
        leftBar.addView(doneButton.button);
        layout.addView(leftBar);
        layout.addView(rightBar);
    }

    public final ButtonInfo createButton(int label, int action) {
        final ControlBar.ButtonInfo info;
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(15);
        button.setMinHeight(0);
        // Each button gets a 5dp left margin, a fixed 39dp height and 7dp horizontal padding, all
        // converted to pixels for the screen density. setMinHeight(0) stops the platform minimum
        // from overriding the fixed height.
        int buttonVerticalMargin = 0, buttonMarginRight = 0, buttonMarginLeft = AppUtils.dpToPxByDensity(getContext(), 5);
        int roundedRadius = AppUtils.dpToPxByDensity(getContext(), 7);
        int height = AppUtils.dpToPxByDensity(getContext(), 39);
        button.setGravity(Gravity.CENTER);
        int roundedPadding = AppUtils.dpToPxByDensity(getContext(), 7);
        button.setPadding(roundedPadding, 0, roundedPadding, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
        params.setMargins(buttonMarginLeft, buttonVerticalMargin, buttonMarginRight, buttonVerticalMargin);
        float[] radiusArray = new float[8];

        float radius = roundedRadius;
        // RoundRectShape takes an x and a y radius for each of the four corners, eight values in
        // all. Setting all of them to 7dp gives every corner the same rounding.
        radiusArray[0] = radiusArray[1] = radiusArray[2] = radiusArray[3] = radiusArray[4] = radiusArray[5] = radiusArray[6] = radiusArray[7] = radius;
        RoundRectShape shape = new RoundRectShape(radiusArray,
                null, null);
        // The background is drawn in two passes: first a white fill, then a black outline 2px wide
        // on the same rounded shape.
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape) {
            @Override
            public void onDraw(Shape s, Canvas c, Paint p) {
                // The drawable's own paint is copied rather than changed, so each redraw starts
                // again from the unmodified paint.
                Paint paint = new Paint(this.getPaint());
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(0xff, 0xff, 0xff, 0xff);
                super.onDraw(s, c, paint);
                Paint laPaint = new Paint(paint);
                laPaint.setStyle(Paint.Style.STROKE);
                laPaint.setStrokeWidth(2);
                laPaint.setStrokeJoin(Paint.Join.ROUND);
                laPaint.setStrokeCap(Paint.Cap.ROUND);
                laPaint.setAntiAlias(true);
                laPaint.setARGB(0xff, 0, 0, 0);
                super.onDraw(s, c, laPaint);
            }
        };
        button.setLayoutParams(params);
        button.setBackground(shapeDrawable);
        info = new ButtonInfo();
        info.button = button;
        info.action = action;
        // Dispatch is on the action stored in info, which is fixed when the button is created.
        // Codes other than 1, 2, 3 and 5 do nothing.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideViewer.ControlHandler controls = (SlideViewer.ControlHandler) listener;
                int action = info.action;
                if (action == 1) {
                    controls.slideViewer.listener.onClose();
                } else if (action == 2) {
                    SlideViewer viewer = controls.slideViewer;
                    // Flips the stored caption flag and applies it at once. GONE rather than
                    // INVISIBLE, so hidden captions take up no layout space.
                    boolean shown = viewer.captionsShown = !viewer.captionsShown;
                    viewer.captionsView.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
                // Pauses playback first, then reports the current segment's bitrate and its child
                // index. Action 3 does the same but calls onRangeChanged.
                if (action == 5) {
                    SlideViewer viewer = controls.slideViewer;
                    viewer.playerController.setPlayWhenReady(false);
                    Segment segment = viewer.playerController.getCurrentSegment();
                    viewer.listener.onTimeChanged(segment.bitrate, segment.index);
                }
                if (action == 3) {
                    SlideViewer viewer = controls.slideViewer;
                    viewer.playerController.setPlayWhenReady(false);
                    Segment segment = viewer.playerController.getCurrentSegment();
                    viewer.listener.onRangeChanged(segment.bitrate, segment.index);
                }
            }
        });
        return info;
    }

    /**
     * The button is always created and kept in buttons. A pos other than 1 or 2 leaves it out of
     * both bars, so it is never shown.
     */
    public void addButton(int label, int action, int pos) {

        ButtonInfo info = createButton(label, action);
        buttons.add(info);

        // 1 places the button on the left bar, 2 on the right bar
        if (pos == 1) {
            leftBar.addView(info.button);
        } else if (pos == 2) {
            rightBar.addView(info.button);
        }

    }

    public void setEvent(ControlListener listener) {
        this.listener = listener;
    }

    public static class ButtonInfo {
        public Button button;
        public int action;
    }

    public interface ControlListener {
        void onControlClick(ControlBar bar, int id);
    }
}
