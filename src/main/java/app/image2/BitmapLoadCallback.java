package app.image2;

import app.config2.UrlBuilder;

import java.io.File;

public class BitmapLoadCallback implements LoadListener {
    public final UrlBuilder request;
    public final String path;
    public final BitmapListener callback;
    public final Object token;

    public BitmapLoadCallback(BitmapDecoder decoder, UrlBuilder url, String p, BitmapListener listener, Object obj) {
        request = url;
        path = p;
        callback = listener;
        token = obj;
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
        int[] progress = new int[]{task.loaded, task.endIndex};
        callback.onProgress(progress[0], progress[1]);
    }

    @Override
    public void onRetry(LoadTask task) {

    }

    @Override
    public void onError(LoadTask task) {
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, path);
        cache.delete();
    }

    @Override
    public void onRejected(LoadTask task) {
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, path);
        cache.delete();
        callback.onBitmapLoaded(null, token);
    }

    @Override
    public void onCancelled(LoadTask task) {
        File cache = ImageCache.getCacheFile(task.getContext(), request.uri, path);
        cache.delete();
        callback.onBitmapLoaded(null, token);
    }
}
