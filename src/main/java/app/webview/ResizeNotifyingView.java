/*
 * Image view that tells its owning SlideView2 to recompute the scale whenever its size changes,
 * once the superclass has recorded the new size.
 */
package app.webview;

import android.content.Context;

public class ResizeNotifyingView extends androidx.appcompat.widget.AppCompatImageView {
    public final SlideView2 slideView;

    public ResizeNotifyingView(SlideView2 slideView2, Context context) {
        super(context, null, 0);
        this.slideView = slideView2;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        this.slideView.updateScale();
    }
}
