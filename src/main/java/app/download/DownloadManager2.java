/*
 * Runs one Worker task on a fresh single-thread executor, forwards each callback to the caller's
 * listener and then clears the worker reference. Callbacks arrive on the looper of the thread that
 * calls start.
 */
package app.download;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadManager2 {
    public Worker worker;
    public ExecutorService executor;

    public void start(final Worker.Task task, final Worker.Listener listener) {
        this.worker = new Worker(Looper.myLooper(), task, new Worker.Listener() {
            @Override
            public void onChunk(long generation, Chunk chunk) {
                listener.onChunk(generation, chunk);
                worker = null;
            }

            @Override
            public void onComplete(long generation) {
                listener.onComplete(generation);
                worker = null;
            }

            @Override
            public void onError(long generation, MuxerStateException e) {
                listener.onError(generation, e);
                worker = null;
            }
        });

        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "HTTPDownloadTask");
            }
        });

        this.executor.submit(this.worker);
        // shutdown lets the submitted task finish and then ends the executor's thread, so each
        // start builds its own executor.
        this.executor.shutdown();
    }
}
