/*
 * Supplies image bytes for a request from a cache file named by key and URI hash, when one exists
 * with data. Otherwise it queues a byte download whose temp file is that same cache file, so the
 * finished download becomes the cache entry. Results reach a BitmapListener2 as an open stream or
 * null, with the caller's token. getCacheDir and getCacheFile fix the on-disk layout that
 * clearCache also relies on.
 */
package app.image2;

import android.content.Context;
import android.os.Environment;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class ImageCache {
    public void loadBitmap(Context context, final GroupInfo groupInfo, final String key, final UrlBuilder request, final BitmapListener2 listener, final Object token) {
        if (request == null) {
            return;
        }

        File cacheFile = getCacheFile(context, request.uri, key);
        // A zero-length file counts as missing, so an empty leftover file triggers a new fetch.
        boolean cacheExists = cacheFile != null && cacheFile.exists() && cacheFile.length() != 0;

        if (cacheExists) {
            FileInputStream reader;
            try {
                reader = new FileInputStream(cacheFile);
                listener.onStream(reader, token);
                // The stream is closed right after onStream returns, so the listener must read it
                // during the call.
                reader.close();
            } catch (FileNotFoundException ex) {
                // If the file vanished between the check and the open, the method falls through to
                // the download below.
                cacheExists = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!cacheExists) {
            RequestQueue queue = RequestQueue.getInstance();
            LoadTask task = new LoadTask(context, groupInfo, request, new LoadHandler(new LoadListener() {
                @Override
                public void onProgress(LoadTask task) {

                }

                @Override
                public void onComplete(LoadTask task) {

                }

                @Override
                public void onDecoded(LoadTask task) {

                }

                @Override
                public void onStarted(LoadTask task) {
                    // ByteLoader posts this after each chunk with the bytes so far and the length.
                    listener.onProgress(task.loaded, task.contentLength);
                }

                @Override
                public void onRetry(LoadTask task) {
                    // After an error status the file holds the error body, and onError has told
                    // the listener.
                    if (task.errorReason != 0) {
                        task.tempFile.delete();
                        return;
                    }
                    // With no error reason, the data sits in tempFile, which is the cache file
                    // itself, and it is reopened for the listener.
                    try {
                        InputStream stream = new FileInputStream(task.tempFile);
                        listener.onStream(stream, token);
                        stream.close();
                    } catch (FileNotFoundException ex) {
                        // A missing file is reported as a null stream, the same signal used for
                        // failures.
                        listener.onStream(null, token);
                    } catch (IOException ex) {

                    }
                }

                @Override
                public void onError(LoadTask task) {
                    // Error, rejection and cancellation all drop the cache file so a partial file
                    // is not served next time, then report a null stream.
                    File cache = getCacheFile(task.getContext(), request.uri, key);
                    cache.delete();
                    listener.onStream(null, token);
                }

                @Override
                public void onRejected(LoadTask task) {
                    File cache = getCacheFile(task.getContext(), request.uri, key);
                    cache.delete();
                    listener.onStream(null, token);
                }

                @Override
                public void onCancelled(LoadTask task) {
                    File cache = getCacheFile(task.getContext(), request.uri, key);
                    cache.delete();
                    listener.onStream(null, token);
                }
            }));
            // The task is marked as a byte download and given the cache path as its temp file, the
            // file onRetry later reopens.
            task.dataType = "byte";
            task.tempFile = getCacheFile(context, request.uri, key);
            queue.enqueue(task);
        }
    }

    public static File getCacheDir(Context context) {
        if (context == null) {
            return null;
        }

        File cacheDir;
        // The external cache is used only while external storage is mounted, otherwise the
        // internal cache. Both get talksonthego/cache subdirectories, created when missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        File appDir = new File(cacheDir.getAbsolutePath(), "talksonthego");
        if (!appDir.isDirectory()) {
            appDir.mkdir();
        }
        cacheDir = new File(appDir, "cache");
        if (!cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }

        return cacheDir;
    }

    public static File getCacheFile(Context context, URI url, String key) {
        if (url == null) {
            return null;
        }

        File dir = getCacheDir(context);

        if (dir == null) {
            return null;
        } else {
            // The file name is the key, an underscore, then the URI string's hashCode. For
            // example, key thumb gives thumb_-1234567; the hash may be negative.
            return new File(dir, key + "_" + url.toString().hashCode());
        }
    }

    public static void clearCache(Context activity, String key) {
        for (File file : getCacheDir(activity).listFiles()) {
            // The underscore keeps key a from matching files of key ab, such as ab_42.
            if (file.getName().startsWith(key + "_")) {
                file.delete();
            }
        }
    }
}
