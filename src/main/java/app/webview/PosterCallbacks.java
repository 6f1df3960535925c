package app.webview;

import app.config2.GroupInfo;

/**
 * Receives either a resolved session or a request to scan a QR code for the page's callback.
 */
public interface PosterCallbacks
{
	void onSession(GroupInfo session);
	void onScanRequested(final NativeCallbacks.JsCallback callback);
}
