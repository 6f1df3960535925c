/*
 * Feeds LoadTasks to a single background LoaderThread through a blocking queue it shares with that
 * thread. enqueue() starts the worker on first use. drainQueue() empties the queue, cancels ready
 * tasks and aborts the running job when its task is ready. A process-wide instance comes from
 * getInstance(), but callers may also construct their own, as StatsReporter does.
 */
package app.image2;

import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {
	
	public static RequestQueue instance = null;
	
	public BlockingQueue<LoadTask> queue;
	public LoaderThread worker = null;
	
	public synchronized void drainQueue() {
        // Snapshot of everything queued: tasks that are not ready go back at the tail in their
        // earlier order, while ready ones get code 6 (onCancelled) and are dropped.
        ArrayList<LoadTask> drained = new ArrayList<LoadTask>(queue.size());
        queue.drainTo(drained);
        for (LoadTask task: drained) {
            if (task.ready) {
                Message msg = task.handler.obtainMessage();
                msg.what = 6;
                msg.obj = task;
                task.handler.sendMessage(msg);
            } else {
                queue.add(task);
            }
        }
        LoaderThread worker = this.worker;
        if (worker != null) {
            LoadTask request;
            // The worker's current job is read while holding the worker's lock.
            synchronized (worker) {
                LoadJob job = worker.current;
                if (job == null) {
                    request = null;
                } else {
                    request = job.request;
                }
            }
            // abort the job the worker is running when its request is ready
            if (request != null && request.ready) {
                LoaderThread active = this.worker;
                synchronized (active) {
                    LoadJob job = active.current;
                    if (job != null) {
                        // Stopping the job consists only of setting aborted under the job's own
                        // lock and detaching it from the worker.
                        synchronized (job) {
                            job.aborted = true;
                        }
                        active.current = null;
                    }
                }
            }
        }
    }
	
	public synchronized static RequestQueue getInstance() {
		if (instance == null) instance = new RequestQueue();
		return instance;
	}
	
	public RequestQueue() {
		worker = null;
		queue = new LinkedBlockingQueue<LoadTask>();
	}
	
	public void enqueue(LoadTask task) {
		if (task == null) {
			return;
		}
		
		// An interrupted put only prints the trace, so the task is not queued, yet a worker is
		// still started if none exists.
		try {
			queue.put(task);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// The worker is created once per queue and is given the same BlockingQueue to take tasks
		// from.
		if (worker == null) {
			worker = new LoaderThread("URLLoaderWorker", queue);
			worker.start();
		}
	}
}
