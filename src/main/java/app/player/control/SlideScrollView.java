/*
 * Horizontal scroller for a ThumbnailStrip that debounces scrolling. Each scroll change cancels
 * the pending ScrollHandler message and queues a new one, so selectAt runs only after the position
 * has held for eSCROLL_HALT milliseconds.
 */
package app.player.control;

import android.content.Context;
import android.os.Message;
import android.widget.HorizontalScrollView;

public class SlideScrollView extends HorizontalScrollView {
    public final ThumbnailStrip owner;

    public SlideScrollView(ThumbnailStrip owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ThumbnailStrip.ScrollHandler handler = owner.handler;
        handler.removeMessages(ThumbnailStrip.ScrollHandler.eSCROLLING);
        // arg1 carries the new left offset, which selectAt matches against thumb positions, and
        // arg2 carries the previous offset.
        Message message = handler.obtainMessage(ThumbnailStrip.ScrollHandler.eSCROLLING, l, oldl);
        handler.sendMessageDelayed(message, ThumbnailStrip.ScrollHandler.eSCROLL_HALT);
    }
}
