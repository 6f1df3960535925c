/*
 * Holds one load request and its mutable progress state, shared by LoadHandler, RequestQueue and
 * the worker that takes it from the queue. Results are reported by posting messages with the task
 * attached to its LoadHandler, which calls the listener. dispatch() starts the login-then-queue
 * path.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoadTask {
	public Bitmap bitmap = null;
	public int loaded = 0;
	public int total = 0;
	public int width = 0;
	public int height = 0;
	public int startIndex = 0;
	public int contentLength = 0;
	
	public URI uri;
	public GroupInfo sender;
	
	public List<String[]> headers;
	public List<String[]> params;
	public List<String[]> pending;
	public List<String[]> responseHeaders = new LinkedList<String[]>();
	/**
	 * Only the application context is kept, weakly, so a queued task does not keep an Activity
	 * alive; getContext() yields null once it is collected.
	 */
	public WeakReference<Context> contextRef;
	
	public String dataType = "byte";
	public ArrayList<InputStream> streams;
	public File tempFile = null;
	
	/**
	 * RequestQueue.drainQueue() cancels queued tasks and aborts the running job only when this is
	 * true.
	 */
	public boolean ready = true;
	public boolean cancelled = false;
	
	public LoadHandler handler;
	
	public int errorReason;
	
	public int level;
	
	public Object tag; 

	/** Told the result when this task is a login request. */
	public app.session.LoginCallback callback;
	public boolean useCache = true;
	public boolean showProgress = true;
	
	/**
	 * A null builder leaves uri null and a null context leaves contextRef null; StatsReporter
	 * builds its stop marker this way, with every argument null.
	 */
	public LoadTask(Context context, GroupInfo sender, UrlBuilder builder, LoadHandler handler) {
		if (builder != null) {
			this.uri = builder.uri;
		}
		this.sender = sender;
		this.handler = handler;
		if (context != null) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		}
		this.headers = new LinkedList<String[]>();
		this.params = new LinkedList<String[]>();
		this.pending = new LinkedList<String[]>();
		this.streams = new ArrayList<InputStream>();
	}
	
	@Override
	public void finalize() {
	}
	
	/**
	 * Pairs are appended in call order; a repeated key is kept as a second pair, not replaced.
	 */
	public void addParam(String key, String value) {
		String[] pair = new String[2];
		pair[0] = key;
		pair[1] = value;
		params.add(pair);
	}

	public synchronized Context getContext() {
		if (contextRef == null) {
			return null;
		}
		return contextRef.get();
	}
	
	public void setBitmap(Bitmap bitmap) {
		// The bitmap is stored before sending, so the onComplete callback (code 9) sees it.
		Message msg = handler.obtainMessage();
		msg.what = 9;
		msg.obj = this;
		this.bitmap = bitmap;
		handler.sendMessage(msg);
	}
	
	public void dispatch() {
		// Code 8 makes LoadHandler log in through SessionManager before this task is queued.
		Message msg = handler.obtainMessage();
		msg.what = 8;
		msg.obj = this;
		handler.sendMessage(msg);
	}
}
