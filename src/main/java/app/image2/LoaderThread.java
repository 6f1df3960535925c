/*
 * Runs queued LoadTasks one after another on its own thread. onLooperPrepared blocks on the shared
 * queue, picks a loader by the task's dataType and runs it synchronously, so the looper handles no
 * messages while the loop runs. A cancelled task or an interrupt ends the loop and quits the
 * thread.
 */
package app.image2;

import android.os.HandlerThread;

import java.util.concurrent.BlockingQueue;

public class LoaderThread extends HandlerThread {
    public BlockingQueue<LoadTask> loadTasks;
    public ByteLoader loader;
    public LoadJob current;

    public LoaderThread(String name, BlockingQueue<LoadTask> queue) {
        super(name);
        this.loadTasks = queue;
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        try {
            while (true) {
                LoadTask task = loadTasks.take();

                // A cancelled task stops the whole thread rather than being skipped.
                if (task == null || task.cancelled) break;

                if (task.dataType.equalsIgnoreCase("byte")) {
                    loader = new ByteLoader(task);
                } else if (task.dataType.equalsIgnoreCase("xml")) {
                    loader = new XmlLoader("URLLoaderThread", task);
                } else if (task.dataType.equalsIgnoreCase("bitmap")) {
                    loader = new StreamBitmapLoader("URLLoaderThread", task);
                }
                // current is set and cleared under this thread's lock, so other threads that
                // synchronize on it can see which job is running.
                synchronized (this) {
                    current = loader;
                }
                loader.execute();
                synchronized (this) {
                    current = null;
                }
            }
        } catch (InterruptedException e) { }

        this.quit();
    }
}
