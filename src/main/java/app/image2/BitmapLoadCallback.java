/*
 * Adapts LoadTask events to a BitmapListener, forwarding progress and the decoded bitmap with the
 * caller's token. On error, rejection or cancellation it deletes the cache file for this URI and
 * key, so a partial download is not served later. Rejection and cancellation also report a null
 * bitmap.
 */
package app.image2;

import app.config2.UrlBuilder;

import java.io.File;

public class BitmapLoadCallback implements LoadListener {
    public final UrlBuilder request;
    public final String cacheKey;
    public final BitmapListener callback;
    public final Object token;

    public BitmapLoadCallback(BitmapDecoder decoder, UrlBuilder url, String cacheKey, BitmapListener listener, Object token) {
        request = url;
        this.cacheKey = cacheKey;
        callback = listener;
        this.token = token;
    }

    @Override
    public void onProgress(LoadTask task) {

    }

    @Override
    public void onComplete(LoadTask task) {
        callback.onBitmapLoaded(task.bitmap, token);
    }

    @Override
    public void onDecoded(LoadTask task) {
        callback.onBitmapLoaded(task.bitmap, token);
    }

    @Override
    public void onStarted(LoadTask task) {
        // onStarted carries progress here: bytes loaded so far against the content length.
        callback.onProgress(task.loaded, task.contentLength);
    }

    @Override
    public void onRetry(LoadTask task) {

    }

    @Override
    public void onError(LoadTask task) {
        // onError only removes the cache file; it does not call the listener.
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, cacheKey);
        cache.delete();
    }

    @Override
    public void onRejected(LoadTask task) {
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, cacheKey);
        cache.delete();
        callback.onBitmapLoaded(null, token);
    }

    @Override
    public void onCancelled(LoadTask task) {
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, cacheKey);
        cache.delete();
        callback.onBitmapLoaded(null, token);
    }
}
