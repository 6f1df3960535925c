/*
 * Declares each call the page can reach. Every method takes the page's JsCallback first, so an
 * answer can be posted back later. Methods returning CallResult answer, if at all, through that
 * callback, while echo returns its String directly. Numeric arguments arrive as Long and nested
 * values as ArrayList and HashMap, which are the shapes NativeCallbacks.toNative produces.
 */
package app.webview;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Native methods that the web page can call through the bridge.
 */
public interface WebAppBridge {

	void alert(NativeCallbacks.JsCallback cb, String message);

	void closeWindow(NativeCallbacks.JsCallback cb);

	void getReachabilityStatus(NativeCallbacks.JsCallback cb);

	void openURLExtern(NativeCallbacks.JsCallback cb, String url);

	void openWindowURL(NativeCallbacks.JsCallback cb, String url);

	void showNavigationBar(NativeCallbacks.JsCallback cb, Boolean show);

	void splitWindow(NativeCallbacks.JsCallback cb, Long value);

	NativeCallbacks.CallResult asyncTimeout(NativeCallbacks.JsCallback cb, Long ms);

	NativeCallbacks.CallResult downloadFile(NativeCallbacks.JsCallback cb, String url);

	NativeCallbacks.CallResult inAppPurchase(NativeCallbacks.JsCallback cb, String s, String s2, String s3);

	NativeCallbacks.CallResult isLogin(NativeCallbacks.JsCallback cb);

	NativeCallbacks.CallResult login(NativeCallbacks.JsCallback cb, String email, String password);

	void openModulePoster(NativeCallbacks.JsCallback cb, Long eventId, Long confType, Long moduleId, Long moduleType);

	void openModuleVideo(NativeCallbacks.JsCallback cb, Long eventId, Long confType, Long moduleId, Long moduleType);

	void openSlidesVideo(NativeCallbacks.JsCallback cb, Long moduleId, ArrayList<HashMap<String, Object>> items);

	NativeCallbacks.CallResult requestLogin(NativeCallbacks.JsCallback cb);

	NativeCallbacks.CallResult scanQRCode(NativeCallbacks.JsCallback cb);

	/**
	 * BaseWebAppBridge does not implement this, so each concrete subclass of it has to.
	 */
	NativeCallbacks.CallResult changeGroup(NativeCallbacks.JsCallback cb, Long groupId);

	NativeCallbacks.CallResult getActiveGroups(NativeCallbacks.JsCallback cb);

	NativeCallbacks.CallResult getLoggedGroups(NativeCallbacks.JsCallback cb);

	String echo(NativeCallbacks.JsCallback cb, String message);

	void vibrate(NativeCallbacks.JsCallback cb, ArrayList<Long> sequence);

}
