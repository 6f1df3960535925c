/*
 * Performs a delayed long click on a LongPressView. On message 1, when a listener exists, it
 * resets pressState and wraps performLongClick between the two LongPressView listener helpers;
 * every message is reported handled.
 */
package app.webview;

import android.os.Handler;
import android.os.Message;

public class LongPressHandler implements Handler.Callback {

	public final LongPressView target;

	public LongPressHandler(LongPressView target) {
		this.target = target;
	}

	// message 1 fires the pending long click with the view's own listener
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what != 1 || this.target.longClickListener == null) {
			return true;
		}
		this.target.pressState = 0;
		LongPressView.installLongClickListener(this.target, this.target.longClickListener);
		this.target.performLongClick();
		LongPressView.restoreLongClickListener(this.target, null);
		return true;
	}

}
