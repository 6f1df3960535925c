/*
 * Keeps a queue of downloaded chunks ahead of the reader and refills it one request at a time.
 * Each request is a Worker run on a single-thread executor. Its callbacks arrive on the looper of
 * the thread that started it, where they append chunks and learn the stream size. bufferedLength,
 * takeChunk and seek may each start the next request through fillBuffer, and a request error
 * parked in pendingError is rethrown by the next of these calls. Bumping generation turns
 * callbacks from an ended or abandoned request into no-ops.
 */
package app.download;

import android.os.Looper;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BufferedDownloader {
    /**
     * Throughput in bits per second; minSpeed starts at -1 so the first sample becomes the
     * minimum.
     */
    public static class SpeedEstimator {
        public int minSpeed = 0;
        public int maxSpeed = 0;
        public int average = 0;
        public int lastSpeed = 0;
        /**
         * Recent speeds, at most six of them; sum holds their total.
         */
        public LinkedList<Integer> samples = new LinkedList<>();
        public int sum;

        public SpeedEstimator() {
            this.minSpeed = -1;
        }
    }

    public URL url;

    /**
     * Compared with the task generation passed to each callback, so callbacks from an earlier
     * request are ignored.
     */
    public long generation = 0;
    /**
     * Non-null while a request is in flight; no second request starts until a callback clears it.
     */
    public Worker worker;
    public ExecutorService executor;
    public LinkedList<Chunk> mChunks;

    /**
     * Offset where the next taken chunk should begin; takeChunk trims any bytes before it.
     */
    public long readPosition = 0;
    public long bufferedBytes;
    public long totalSize;

    // end of the stream, -1 while unknown
    public long endOffset;
    public long nextOffset;
    public long requestCount;
    public int maxChunks = 10;
    public MuxerStateException pendingError;
    /**
     * 264 KiB, or 270,336 bytes, per request.
     */
    public long bufferSize = 264 * 1024;
    public boolean stopped = false;
    public SpeedEstimator speed;
    public String userAgent = "";

    public BufferedDownloader(URL url) {
        this.url = url;
        this.worker = null;
        this.endOffset = -1;
        this.totalSize = -1;
        this.readPosition = 0;
        this.speed = new SpeedEstimator();
        this.nextOffset = 0;
        this.requestCount = 0;
        this.mChunks = new LinkedList<>();
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "HTTPDownloadTask");
            }
        });
    }

    /**
     * Returns the bytes in queued chunks, or 0 while none are queued, and asks fillBuffer to keep
     * downloading. Throws MuxerIoException once the read position sits on the known end.
     */
    public long bufferedLength() throws MuxerIoException, MuxerStateException {
        if (this.endOffset > -1 && this.readPosition == this.endOffset) {
            throw new MuxerIoException();
        }
        if (this.mChunks.size() == 0) {
            fillBuffer();
            return 0;
        }
        if (this.pendingError != null) {
            final MuxerStateException e = this.pendingError;
            this.pendingError = null;
            throw e;
        }

        long bufferedLen = 0;
        for (Chunk c : this.mChunks) {
            bufferedLen += c.length;
        }

        fillBuffer();

        return bufferedLen;
    }

    /**
     * Example: with chunks [0,100) and [100,200), seek(150) drops the first chunk and keeps the
     * second with readPosition 150, while seek(500) drops both and restarts.
     */
    public void seek(long position) throws MuxerStateException, MuxerIoException {
        if (this.pendingError != null) {
            final MuxerStateException e = this.pendingError;
            this.pendingError = null;
            throw e;
        }

        this.readPosition = 0;
        Iterator<Chunk> it = this.mChunks.iterator();
        while (it.hasNext()) {
            Chunk chunk = it.next();
            long chunkStart = chunk.offset;
            long chunkEnd = chunkStart + chunk.length;

            if (chunkEnd <= position) {
                this.bufferedBytes -= chunk.length;
                it.remove();
                continue;
            }

            if (chunkStart > position) {
                break;
            }

            if (chunkStart <= position && chunkEnd > position) {
                this.readPosition = position;
                fillBuffer();
                return;
            }
        }

        // No queued chunk holds the position, so this cancels the running request, bumps
        // generation so its late callbacks are ignored, and requests from the position itself.
        this.mChunks.clear();
        this.fillBuffer();
        if (this.worker != null) {
            this.worker.cancel();
        }
        this.worker = null;
        this.generation += 1;
        this.mChunks.clear();
        this.bufferedBytes = 0;
        this.nextOffset = position;
        this.startRequest(position, this.bufferSize);
        // New chunks start exactly at the position, so nothing needs trimming.
        this.readPosition = 0;
    }

    /**
     * Starts one Worker for length bytes from position unless stopped or a request is already
     * running. Its Handler uses the calling thread's looper, so the listener below runs on that
     * thread.
     */
    public final void startRequest(final long position, long length) throws MuxerIoException {
        if (this.stopped) {
            return;
        }

        if (this.worker != null) {
            return;
        }

        Thread.currentThread().toString();

        if (this.endOffset > -1 && position >= endOffset) {
            throw new MuxerIoException();
        }

        Worker.Task task = new Worker.Task();
        task.url = this.url;
        task.ranges.add(new Worker.Range(position, length));
        task.generation = this.generation;

        if (!this.userAgent.isEmpty()) {
            task.userAgent = this.userAgent;
        }

        // With endOffset 1000 and position 900, a 270,336-byte request becomes Range(900, 100).
        if (this.endOffset > -1 && length + position > this.endOffset) {
            task.ranges.clear();
            task.ranges.add(new Worker.Range(position, this.endOffset - position));
        }

        this.worker = new Worker(Looper.myLooper(), task, new Worker.Listener() {

            @Override
            public void onChunk(long generation, Chunk chunk) {
                if (BufferedDownloader.this.generation != generation) {
                    return;
                }

                // The first accepted chunk fixes both the stream size and the end offset.
                if (BufferedDownloader.this.totalSize == -1) {
                    BufferedDownloader.this.totalSize = chunk.totalSize;
                }

                if (BufferedDownloader.this.endOffset == -1) {
                    BufferedDownloader.this.endOffset = chunk.totalSize;
                }

                BufferedDownloader.this.bufferedBytes += chunk.length;
                BufferedDownloader.this.nextOffset = chunk.offset + chunk.length;

                {
                    // Bytes times 8000 over milliseconds, computed in long before the int cast:
                    // 270,336 bytes in 500 ms give 4,325,376. A zero time counts as 1 ms.
                    BufferedDownloader.this.speed.lastSpeed = (int) ((chunk.length * 8 * 1000) / (chunk.elapsedMs > 0 ? chunk.elapsedMs : 1));
                    BufferedDownloader.this.speed.minSpeed = Math.min(speed.minSpeed == -1 ? BufferedDownloader.this.speed.lastSpeed : speed.minSpeed, BufferedDownloader.this.speed.lastSpeed);
                    BufferedDownloader.this.speed.maxSpeed = Math.max(BufferedDownloader.this.speed.maxSpeed, BufferedDownloader.this.speed.lastSpeed);
                    if (BufferedDownloader.this.speed.samples.size() > 5) {
                        BufferedDownloader.this.speed.sum -= BufferedDownloader.this.speed.samples.pollFirst().intValue();
                    }
                    BufferedDownloader.this.speed.samples.add(BufferedDownloader.this.speed.lastSpeed);
                    BufferedDownloader.this.speed.sum += BufferedDownloader.this.speed.lastSpeed;
                    BufferedDownloader.this.speed.average = BufferedDownloader.this.speed.sum / BufferedDownloader.this.speed.samples.size();
                    String.valueOf(((double) BufferedDownloader.this.speed.average) / 1000.0d);
                    String.valueOf(((double) BufferedDownloader.this.speed.minSpeed) / 1000.0d);
                    String.valueOf(((double) BufferedDownloader.this.speed.maxSpeed) / 1000.0d);
                    String.valueOf(((double) BufferedDownloader.this.speed.lastSpeed) / 1000.0d);
                }
                BufferedDownloader.this.mChunks.add(chunk);
            }

            @Override
            public void onComplete(long generation) {
                // Frees the slot and chains the next request; a failure there is parked in
                // pendingError, and an end-of-stream is dropped.
                if (BufferedDownloader.this.generation != generation) {
                    return;
                }
                BufferedDownloader.this.generation += 1;
                BufferedDownloader.this.worker = null;
                try {
                    BufferedDownloader.this.fillBuffer();
                } catch (MuxerStateException e) {
                    BufferedDownloader.this.pendingError = e;
                } catch (MuxerIoException e2) {
                }
            }

            @Override
            public void onError(long generation, MuxerStateException e) {
                // Keeps the first unread error. The generation bump also voids any complete
                // message the Worker posts afterwards, and no request is chained.
                if (BufferedDownloader.this.generation != generation) {
                    return;
                }
                if (BufferedDownloader.this.pendingError == null) {
                    BufferedDownloader.this.pendingError = e;
                }
                BufferedDownloader.this.generation += 1;
                BufferedDownloader.this.worker = null;
            }
        });
        this.executor.submit(this.worker);
    }

    /**
     * Starts a request from nextOffset only when none is running, fewer than maxChunks are queued
     * and the end is unknown or not yet reached.
     */
    public final void fillBuffer() throws MuxerStateException, MuxerIoException {
        if (this.pendingError != null) {
            final MuxerStateException e = this.pendingError;
            this.pendingError = null;
            throw e;
        }

        if (this.worker != null) {
            return;
        }

        if (this.mChunks.size() < this.maxChunks && (this.endOffset == -1 || this.endOffset > this.nextOffset)) {
            this.startRequest(this.nextOffset, this.bufferSize);
        }
    }

    /**
     * Returns the oldest chunk, or null while none is queued. A parked error waits until the queue
     * is empty, so buffered data goes out first.
     */
    public Chunk takeChunk() throws MuxerStateException, MuxerIoException {
        if (this.pendingError != null && mChunks.size() == 0) {
            MuxerStateException e = this.pendingError;
            this.pendingError = null;
            throw e;
        }

        if (this.readPosition == this.endOffset && this.endOffset > -1) {
            throw new MuxerIoException();
        }

        if (mChunks.size() == 0) {
            return null;
        }

        Chunk chunk = mChunks.pollFirst();
        this.bufferedBytes -= chunk.length;

        Chunk result = chunk;
        // A chunk at offset 100 of length 100 with readPosition 150 becomes a 50-byte chunk at
        // offset 150; readPosition then moves to 200.
        if (this.readPosition > chunk.offset) {
            // drop the part of the chunk before the read position
            Chunk trimmed = new Chunk();
            trimmed.elapsedMs = chunk.elapsedMs;
            trimmed.totalSize = chunk.totalSize;
            trimmed.offset = this.readPosition;
            trimmed.data = Arrays.copyOfRange(chunk.data, (int) (this.readPosition - chunk.offset), (int) chunk.length);
            trimmed.length = trimmed.data.length;
            result = trimmed;
        }

        this.readPosition = chunk.offset + chunk.length;
        fillBuffer();

        return result;
    }

    /**
     * stopped makes later startRequest calls no-ops, and the generation bump voids callbacks that
     * are still queued.
     */
    public void close() {
        this.stopped = true;
        if (this.worker != null) {
            this.worker.cancel();
        }
        this.executor.shutdown();
        this.worker = null;
        this.generation += 1;
    }
}
