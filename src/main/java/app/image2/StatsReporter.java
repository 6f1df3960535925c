/*
 * Sends log requests describing changes of an event kind, plus periodic heartbeats, each as a
 * LoadTask on the reporter's own RequestQueue. logEvent() feeds updateState(), which shifts
 * current into previous, measures the time since the last change and calls tick(). tick() reports
 * and re-arms itself every 11 seconds until terminate() sets finished. pause() and resume() stop
 * and restart that cycle, and resume() re-applies the last state so its report is marked as
 * forced. Ticks run on the thread that constructed the reporter, whose Looper the default Handler
 * uses.
 */
package app.image2;

import android.content.Context;
import android.os.Handler;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;
import app.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StatsReporter {
	
	public int group;
	public int event;
	public int ctype;
	public int conf;
	public int module;
	
	public Context context;
	public GroupInfo sender;
	public RequestQueue queue;
	
	
	public EventState current;
	public EventState previous;
	
	public Handler handler;
	public Runnable tickRunnable;
	public long lastTimeMs = 0;
	public long intervalMs = 0;
	public boolean first = true;
	public boolean forced = false;
	public boolean stopped = false;
	public boolean finished = false;
	
	public String sessionId = "";
	
	/**
	 * Snapshot of the fields sent with one report; kind -1 marks a blank state, so a report with a
	 * blank previous sends o=-1.
	 */
	public static class EventState {
		
		public int group;
		public int event;
		public int ctype;
		public int conf;
		public int module;
		public int kind;
		
		public EventState() {
			group = 0;
			event = 0;
			ctype = 0;
			conf = 0;
			module = 0;
			kind = -1;
		}
		
	}
	
	public StatsReporter(Context context, GroupInfo sender, int userId, int group, int event, int ctype, int conf, int module) {
		
		this.group = group;
		this.event = event;
		this.ctype = ctype;
		this.conf = conf;
		this.module = module;
		this.context = context;
		this.sender = sender;
		
		current = new EventState();
		previous = new EventState();
		queue = new RequestQueue();
		handler = new Handler();
				
		tickRunnable = new Runnable() {

			@Override
			public void run() {
				tick();
			}
			
		};
		
		// The session id is the MD5 of the current time in milliseconds plus a fixed suffix,
		// written as 32 lower-case hex digits; it stays empty if encoding or digest lookup fails.
		sessionId = "";
		try {
			byte[] seed = (String.valueOf(System.currentTimeMillis()) + "0xx0").getBytes("UTF-8");
			MessageDigest mds = MessageDigest.getInstance("MD5");
			byte[] hash = mds.digest(seed);
			StringBuffer hb = new StringBuffer();
	        for (int i = 0; i < hash.length; i++) {
	            // Masking turns a signed byte into 0..255, and values below 0x10 get a leading
	            // zero, so 10 becomes 0a rather than a.
	            int v = hash[i] & 0xFF;
	            hb.append( v < 0x10 ? "0" + Integer.toHexString(v) : Integer.toHexString(v) );
	        }
	        sessionId = hb.toString();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
	}
	
	public void resume() {
		// Only a paused reporter resumes. The last state is re-applied on a fresh EventState (kind
		// -1) so the same-kind check in updateState cannot skip it, and forced makes that report
		// carry mode 4.
		if (stopped) {
			forced = true;
			EventState last = current;
			current = new EventState();
			updateState(last.event, last.conf, last.module, last.ctype, last.kind);
		}
	}
	
	public void pause() {
		// A last report goes out before the timer is cancelled.
		tick();
		if (handler != null) {
			handler.removeCallbacks(tickRunnable);
		}
		stopped = true;
	}
	
	public void terminate() {
		if (handler != null) {
			handler.removeCallbacks(tickRunnable);
		}
		// Mode 3 is reported before finished is set, because report() returns at once when
		// finished is true.
		report(3);
		finished = true;
	}
	
	public final void tick() {
		
		int sigType;
		
		// Report mode is 1 for the first tick, 4 for the first tick after resume(), and 2
		// otherwise.
		if (first) {
			first = false;
			sigType = 1;
		} else if (forced) {
			forced = false;
			sigType = 4;
		} else {
			sigType = 2;
		}
		
		
		report(sigType);
		
		// Each tick replaces any pending one, so at most one tick waits at a time, 11 seconds
		// ahead.
		if (!finished && handler != null) {
			handler.removeCallbacks(tickRunnable);
			handler.postDelayed(tickRunnable, 11 * 1000);
		}
		
	}
	
	public void logEvent(int kind) {
		// A reporter built with module 0 logs nothing.
		if (module == 0) {
			return;
		}
		
		updateState(event, conf, module, ctype, kind);
	}
	
	public void updateState(int event, int conf, int module, int ctype, int kind) {
	
		// Repeating the current kind changes nothing and sends nothing.
		if (current.kind == kind) {
			return;
		}
		previous = current;
		current = new EventState();
		current.kind = kind;
		current.conf = conf;
		current.module = module;
		current.event = event;
		current.ctype = ctype;
		current.group = this.group;
		
		// A change of module blanks previous, so o is sent as -1 rather than a kind from another
		// module.
		if (previous.module != current.module) {
			previous = new EventState();
		}
		
		// intervalMs is the time between this change and the one before, or 0 for the first;
		// changes at 1000 ms and 4500 ms give 3500.
		if (lastTimeMs == 0) {
			intervalMs = 0;
		} else {
			intervalMs = System.currentTimeMillis() - lastTimeMs;
		}
		lastTimeMs = System.currentTimeMillis();
		
		// The 3-second post is replaced at once by tick(), which re-arms at 11 seconds unless
		// finished is set.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, 3000);
		
		tick();
		
	}

	public final void report(final int mode) {
		if (finished) {
			return;
		}
		
		String url = sender.buildUrl(context, 
				StringUtil.builder("group=").append(current.group).toString(), 
				StringUtil.builder("event=").append(current.event).toString(), 
				StringUtil.builder("ctype=").append(current.ctype).toString(), 
				StringUtil.builder("conf=").append(current.conf).toString(),
				StringUtil.builder("module=").append(current.module).toString(),
				"type=log");
		
		// With no change logged yet, lastTimeMs is set now, so d is 0; otherwise d is the time
		// since the latest state change.
		if (lastTimeMs == 0) {
			lastTimeMs = System.currentTimeMillis();
		}
		Long now = System.currentTimeMillis();
		Long diff = now - lastTimeMs;
		LoadTask task = new LoadTask(context, this.sender, UrlBuilder.create(url, context), new LoadHandler(new LoadListener() {

			@Override
			public void onStarted(LoadTask request) {
				
			}

			@Override
			public void onProgress(LoadTask request) {
				
			}

			@Override
			public void onComplete(LoadTask request) {

			}

			@Override
			public void onError(LoadTask request) {
				
			}

			@Override
			public void onRejected(LoadTask request) {
				
			}

			@Override
			public void onCancelled(LoadTask request) {
				
			}

			@Override
			public void onDecoded(LoadTask request) {
				
			}
			
			// Only the final report (mode 3) acts here. It resets both states, cancels this
			// reporter's queued tasks through drainQueue() and queues a task flagged cancelled,
			// all while holding the queue object's lock, which drainQueue() also takes.
			@Override
            public void onRetry(LoadTask request) {
			    if (mode == 3) {
    			    current = new EventState();
    			    previous = new EventState();
    			    RequestQueue q = queue;
    			    // drop pending requests, then queue a task flagged as cancelled
    			    synchronized (q) {
    			        q.drainQueue();
    			        LoadTask stopTask = new LoadTask(null, null, null, null);
    			        stopTask.cancelled = true;
    			        try {
    			            q.queue.put(stopTask);
    			        } catch (InterruptedException ex) {
    			            ex.printStackTrace();
    			        }
    			    }
    			}
            }
			
		}));
		// In the query parameters, o and i are the previous and current kinds, d and ld are the
		// two time spans, lt is the report mode and sid is the session id.
		task.addParam("o", String.valueOf(previous.kind));
		task.addParam("i", String.valueOf(current.kind));
		task.addParam("d", String.valueOf(diff));
		task.addParam("ld", String.valueOf(intervalMs));
		task.addParam("lt", String.valueOf(mode));
		task.addParam("sid", sessionId);
		queue.enqueue(task);
        String.format("&o=%d&i=%d&d=%d&ld=%d&lt=%d&sid=%s", previous.kind, current.kind, diff, intervalMs, mode, sessionId);
	}
}
