/*
 * Moves answers between native bridge calls and the page. JSON arguments become Java values
 * through toNative and toList. JsCallback and sendError turn a result or error code into a call to
 * NativeApp.nc_cbf or nc_cberror, which runs only if window.NativeApp exists. The view is held
 * weakly, so once it has been collected, run and reportError return silently.
 */
package app.webview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCallbacks {

	public static class CallResult {
	}

	public static class JsCallback implements Runnable {
		public String callbackName;
		public WeakReference<BridgeWebView> viewRef;
		public long callbackId;
		public Object result;

		@Override
		public void run() {
			BridgeWebView webView = viewRef.get();
			if (webView == null) {
				return;
			}
			String json;
			if (result != null) {
				// single values are sent wrapped in an array, lists and arrays as they are
				if (!(result instanceof List) && !result.getClass().isArray()) {
					// For example, "ok" is sent as ["ok"], a list [1,2] as [1,2], and a null
					// result as JavaScript null.
					json = new Gson().toJson(new Object[]{result});
				} else {
					json = new Gson().toJson(result);
				}
			} else {
				json = "null";
			}
			// The id is formatted as a quoted decimal string, so 42 is sent as "42".
			webView.runJavascript(String.format("if (window[\"NativeApp\"]) NativeApp.nc_cbf(%s,\"%d\",%s);",
					jsString(callbackName), callbackId, json));
		}

		public JsCallback(BridgeWebView webView, String callbackName, long callbackId) {
			this.callbackName = callbackName;
			this.callbackId = callbackId;
			this.viewRef = new WeakReference<>(webView);
		}

		public void reportError(Exception exc) {
			String code = "Unknown";
			// Only NoSuchMethodException gets its own code; any other exception is reported as
			// "Unknown".
			if (exc instanceof NoSuchMethodException) {
				code = "MethodNotFound";
			}
			BridgeWebView webView = this.viewRef.get();
			if (webView == null) {
				return;
			}
			sendError(webView, this.callbackName, this.callbackId, code);
		}
	}

	public static CallResult emptyResult = new CallResult();

	public static String cachedScript;

	/**
	 * Walks a and its superclasses and matches b only against the interfaces each one declares
	 * directly. Neither a itself, a superclass, nor an interface reached through another interface
	 * counts, and the end of the chain gives false.
	 */
	public static boolean isSubtypeOf(Class<?> a, Class<?> b) {
		for (Class<?> iface : a.getInterfaces()) {
			if (iface == b) {
				return true;
			}
		}
		Class<?> parent = a.getSuperclass();
		if (parent == null) {
			return false;
		}
		return isSubtypeOf(parent, b);
	}

	public static Object toNative(Object jsObj) throws JSONException {
		if (jsObj instanceof Integer) {
			// JS integers become Long to match the Long parameters in WebAppBridge. Arrays and
			// objects convert recursively, and other values such as a String or JSONObject.NULL
			// are returned unchanged.
			return Long.valueOf(((Integer) jsObj).longValue());
		}
		if (jsObj instanceof JSONArray) {
			return toList((JSONArray) jsObj);
		}
		if (jsObj instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<>();
			JSONObject jsObject = (JSONObject) jsObj;
			Iterator iter = jsObject.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				map.put(key, toNative(jsObject.get(key)));
			}
			return map;
		}
		return jsObj;
	}

	public static ArrayList<Object> toList(JSONArray array) {
		ArrayList<Object> result = new ArrayList<>();
		// An element whose read throws JSONException is dropped, so the list can be shorter than
		// the array.
		for (int i = 0; i < array.length(); i++) {
			try {
				result.add(toNative(array.get(i)));
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public static void sendError(BridgeWebView webView, String callbackName, long callbackId, String code) {
		webView.runJavascript(String.format("if (window[\"NativeApp\"]) NativeApp.nc_cberror(%s,\"%d\",%s);",
				jsString(callbackName), callbackId, jsString(code)));
	}

	private static String jsString(String value) {
		// String.valueOf turns null into the text "null", so a null name or code reaches
		// JavaScript as the string "null".
		return JSONObject.quote(String.valueOf(value));
	}

}
