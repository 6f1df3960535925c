package app.webview;

import app.config2.GroupInfo;

/**
 * Receives either a resolved session or a failure callback.
 */
public interface PosterCallbacks
{
	void onSession(GroupInfo session);
	void onFailure(final NativeCallbacks.JsCallback callback);
}
