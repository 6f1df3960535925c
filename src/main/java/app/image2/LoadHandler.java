/*
 * Turns numbered messages posted by LoadTask and RequestQueue into calls on one LoadListener, run
 * on the thread that created the handler. Codes 1 to 7 and 9 each map to one listener callback.
 * Code 8, sent by LoadTask.dispatch(), first asks SessionManager to log in. On success it resets
 * the task and puts it back on the shared RequestQueue.
 */
package app.image2;

import android.os.Handler;
import android.os.Message;

import app.session.LoginCallback;
import app.session.SessionManager;

import java.io.File;
import java.util.LinkedList;

public class LoadHandler extends Handler {

	public LoadListener listener;
	
	public LoadHandler(LoadListener listener) {
		this.listener = listener;
	}
	
	@Override
    public void handleMessage(final Message msg) {
		
		switch (msg.what) {
		
		case 5:
			listener.onStarted((LoadTask) msg.obj);
			break;
			
		case 4:
			listener.onProgress((LoadTask) msg.obj);
			break;
			
		case 3:
			listener.onDecoded((LoadTask) msg.obj);
			break;
			
		case 2:
			listener.onError((LoadTask) msg.obj);
			break;
		
		case 9:
			listener.onComplete((LoadTask) msg.obj);
			break;
			
		case 6:
			listener.onCancelled((LoadTask) msg.obj);
			break;
			
		case 1:
		    listener.onRetry((LoadTask) msg.obj);
		    break;
		    
		case 7:
			listener.onRejected((LoadTask) msg.obj);
			break;
			
		case 8:
			final LoadTask task = (LoadTask) msg.obj;
			// When login() returns true, the outcome arrives later through the callback; returning
			// here keeps the task from being rejected at once.
			if (SessionManager.getInstance().login(task.getContext(), task.sender, new LoginCallback() {
				@Override
                public void onLoginResult(boolean ok) {
					if (ok) {
					    // reset the task and queue it again
					    task.pending = new LinkedList<String[]>();
					    task.startIndex = 0;
					    task.contentLength = 0;
					    task.bitmap = null;
					    task.streams = null;
					    task.errorReason = 0;
					    // Drops undelivered result messages from the earlier attempt so the
					    // listener does not get them after the task is queued again; codes 5 and 8
					    // are not cleared.
					    task.handler.removeMessages(1);
					    task.handler.removeMessages(3);
					    task.handler.removeMessages(9);
					    task.handler.removeMessages(2);
					    task.handler.removeMessages(4);
					    task.handler.removeMessages(6);
					    task.handler.removeMessages(7);
					    // The partial file written by the earlier attempt is deleted before the
					    // task is queued again.
					    File tempFile = task.tempFile;
					    if (tempFile != null) {
					        tempFile.delete();
					    }
						RequestQueue.getInstance().enqueue(task);
					} else {
						listener.onRejected(task);
					}
                }

				@Override
                public void onError(int error) {
					listener.onError(task);
                }
			})) return;
			// Reached only when login() returned false.
			listener.onRejected((LoadTask) msg.obj);
			break;
			
		default:
			break;
		}
	}
}
