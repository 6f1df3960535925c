/*
 * Performs one download task on the executor thread and reports back through this Handler's
 * looper. run reads the first range from a file URL, or sends an HTTP Range request and splits a
 * multipart/byteranges body into parts. It posts each Chunk as message 3, errors as -1, completion
 * as 2 and a final 0. handleMessage turns messages 3, -1 and 2 into listener calls stamped with
 * the task's generation; 0 has no case and reaches no listener. cancel sets a flag and interrupts
 * the thread, which the read loop polls.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Worker extends Handler implements Runnable {

    /**
     * 30 seconds, used for both the connect and the read timeout.
     */
    private static final int DEFAULT_CONNECTION_TIME_OUT = 30 * 1000;
    /**
     * Upper bound of 16 KiB on each read from the HTTP stream.
     */
    private static final int MAX_CHUNK_READ_BUFFER_SIZE = 16 * 1024;

    // position of needle in haystack at or after offset, -1 if not found
    public final int indexOf(byte[] haystack, byte[] needle, int offset) {
        // Slides a window of the last needle.length bytes along haystack from offset and compares
        // it with the needle after each byte. Example: needle {1,2} in {0,1,2} first matches at i
        // = 2, which gives 2 - 1 = 1.
        Byte[] boxedNeedle = new Byte[needle.length];
        for (int i = 0; i < needle.length; i++) {
            boxedNeedle[i] = new Byte(needle[i]);
        }

        ArrayDeque<Byte> reader = new ArrayDeque<>(needle.length);
        int pos = -1;
        for (int i = offset; i < haystack.length; i++) {
            if (reader.size() == needle.length) {
                // pop removes the oldest byte at the head and add appends at the tail, so the
                // window stays in haystack order.
                reader.pop();
            }
            reader.add(new Byte(haystack[i]));
            Byte[] buff = reader.toArray(new Byte[0]);
            if (buff.length != needle.length) {
                continue;
            }

            if (Arrays.equals(buff, boxedNeedle)) {
                pos = i - (needle.length - 1);
                break;
            }
        }

        return pos;
    }

    /**
     * Describes what to fetch; generation is echoed unchanged in every listener call so the
     * receiver can recognise stale results.
     */
    public static class Task {
        public long generation;
        public URL url;
        public String userAgent = "exampleclient";
        public ArrayList<Range> ranges = new ArrayList<>();
    }

    public static class Range {
        public long start = 0; // inclusive
        /**
         * A length of -1 with start 0 is left out of the Range header.
         */
        public long length = -1;

        public Range(long start, long length) {
            this.start = start;
            this.length = length;
        }
    }

    public interface Listener {
        void onChunk(long generation, Chunk chunk);

        void onComplete(long generation);

        void onError(long generation, MuxerStateException e);
    }

    /**
     * Matches "bytes first-last/total" with an inclusive last byte; a non-numeric total such as
     * "*" does not match.
     */
    public static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");
    public final Task task;
    public final Listener listener;
    /**
     * Set when run starts so that cancel can interrupt the downloading thread.
     */
    public volatile Thread thread;
    /**
     * Volatile because cancel writes it from another thread while the read loop polls it.
     */
    public volatile boolean mIsCancelled = false;

    public Worker(Looper looper, Task task, Listener listener) {
        super(looper);
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();

        // handle file now
        if (task.url.getProtocol().equals("file")) {
            // For file URLs, skips to the first range's start and reads exactly its length in one
            // read call; any shortfall is reported as an error.
            long startTs = SystemClock.elapsedRealtime();
            File file = null;
            FileInputStream fileReader = null;
            try {
                file = new File(this.task.url.toURI().getPath());
                fileReader = new FileInputStream(file);
            } catch (FileNotFoundException | URISyntaxException e) {
                sendError(e);
                sendEmptyMessage(0);
                return;
            }
            long totalSize = file.length();
            Range range = this.task.ranges.get(0);
            {
                try {
                    fileReader.skip(range.start);
                } catch (IOException e) {
                    sendError(e);
                    try {
                        fileReader.close();
                    } catch (IOException ignored) {
                    }
                    sendEmptyMessage(0);
                    return;
                }
                byte[] data = new byte[(int) range.length];
                try {
                    int len = fileReader.read(data, 0, data.length);

                    if (len != range.length) {
                        sendError(new IOException(" No Enough of data"));
                    } else {
                        sendChunk(data, range.start, totalSize, SystemClock.elapsedRealtime() - startTs, this.task.url);
                        sendEmptyMessage(2);
                        try {
                            fileReader.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        sendEmptyMessage(0);
                        return;
                    }
                } catch (IOException e) {
                    sendError(e);
                }

                try {
                    fileReader.close();
                } catch (IOException e) {
                }
            }
        } else {
            // If the connection fails to open, the error and the final 0 message are posted at
            // once. Once it is open, the finally block disconnects it on any exit.
            Task task = this.task;
            long startTs = SystemClock.elapsedRealtime();
            try {
                HttpURLConnection conn;
                try {
                    conn = openConnection();
                } catch (IOException e) {
                    sendError(e);
                    sendEmptyMessage(0);
                    return;
                }

                try {
                    int httpCode = conn.getResponseCode();
                    // Any 2xx code passes here; a 200 reply is still rejected by the length check
                    // below.
                    boolean succeeded = httpCode >= 200 && httpCode <= 299;
                    if (!succeeded) {
                        disconnect(conn);
                        conn = null;

                        sendError(new IOException("Invalid Response Code"));
                        sendEmptyMessage(0);
                        return;
                    }
                    // Content-Length of this reply, or -1 when it is absent.
                    long contentSize = conn.getContentLengthLong();
                    String contentType = conn.getHeaderField("Content-Type");
                    String boundary = "";
                    // The boundary is everything after "boundary=" in Content-Type; it stays empty
                    // for a single-range reply.
                    if (contentType.indexOf("multipart/byteranges") >= 0) {
                        int indexOf = contentType.indexOf("boundary=");
                        boundary = contentType.substring(indexOf + 9);
                    }

                    long startPos = -1;
                    long endPos = -1;
                    long totalSize = -1;

                    String sContentRange = conn.getHeaderField("Content-Range");
                    if (sContentRange != null && !TextUtils.isEmpty(sContentRange)) {
                        Matcher m;
                        m = CONTENT_RANGE_PATTERN.matcher(sContentRange);

                        if (m.find()) {
                            startPos = Long.parseLong(m.group(1));
                            endPos = Long.parseLong(m.group(2));
                            totalSize = Long.parseLong(m.group(3));
                        }
                    }
                    // Rejects an unknown length. For a single-range reply it also rejects a
                    // Content-Range that does not start at the requested offset or whose span
                    // differs from Content-Length. Example: a request for 1000-1999 passes with
                    // "bytes 1000-1999/5000" and length 1000. A 200 reply without Content-Range
                    // leaves startPos at -1 and fails.
                    if (contentSize < 0 || boundary.equals("") && (startPos != task.ranges.get(0).start || ((endPos - startPos) + 1) != contentSize)) {
                        disconnect(conn);
                        conn = null;

                        sendError(new IOException("Invalid Response Length"));
                        sendEmptyMessage(0);
                        return;
                    }

                    InputStream inputStream;

                    try {
                        inputStream = conn.getInputStream();
                    } catch (IOException e) {
                        disconnect(conn);
                        conn = null;
                        sendError(e);
                        sendEmptyMessage(0);
                        return;
                    }

                    int biggestRange = 0;
                    for (Range r : this.task.ranges) {
                        biggestRange = Math.max((int) r.length, biggestRange);
                    }
                    // A 270,336-byte range gives a 16,384-byte read buffer.
                    byte[] buff = new byte[Math.min(MAX_CHUNK_READ_BUFFER_SIZE, biggestRange)];

                    BufferedInputStream reader = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream writer = new ByteArrayOutputStream();
                    int currentChunkBufferPos = 0;
                    boolean hasError = false;
                    while (true) {
                        // Stops once Content-Length bytes have arrived; a length of 0 is not
                        // treated as a limit here.
                        if (contentSize != 0 && contentSize <= currentChunkBufferPos) {
                            break;
                        }

                        // Thread.interrupted clears the interrupt flag, so the check after the
                        // loop also relies on mIsCancelled, which cancel sets before interrupting.
                        if (Thread.interrupted() || this.mIsCancelled) {
                            break;
                        }

                        int len = -1;

                        try {
                            len = reader.read(buff, 0, buff.length);

                            // stream ended before the announced content length was read
                            if (len == -1 && contentSize != 0 && contentSize != currentChunkBufferPos) {
                                disconnect(conn);
                                conn = null;

                                sendError(new IOException("Connection Closed"));
                                hasError = true;
                                break;
                            }

                            // The whole body is kept in memory in writer until the loop ends.
                            writer.write(buff, 0, len);
                            currentChunkBufferPos += len;

                        } catch (IOException ex) {
                            disconnect(conn);
                            conn = null;
                            sendError(ex);
                            hasError = true;
                            break;
                        }

                    }

                    try {
                        reader.close();
                        inputStream.close();
                    } catch (IOException ignored) {
                    }

                    // in case of error, then all data written on [writer] is useless, we only care about error
                    if (!Thread.interrupted()) {
                        // A cancelled run posts no chunks and no completion message.
                        if (!this.mIsCancelled) {
                            if (!hasError) {
                                if (!boundary.equals("")) {
                                    byte[] allData = writer.toByteArray();

                                    // elapsedMs covers the whole request, so every part gets the
                                    // same fetch time.
                                    final long elapsedMs = SystemClock.elapsedRealtime() - startTs;
                                    // read all multipart/byteranges chunk
                                    final URL url = this.task.url;
                                    // A part begins with CRLF, "--" and the boundary; the scan
                                    // restarts from currentPos after each part.
                                    byte[] findingKey = ("\r\n--" + boundary).getBytes();
                                    int currentPos = 0;
                                    int headerFound = 0;
                                    while (currentPos < allData.length) {
                                        headerFound = indexOf(allData, findingKey, currentPos);
                                        if (headerFound == -1) {
                                            break;
                                        }

                                        int headerBegin = headerFound + findingKey.length + 2; // 2 is "\r\n"

                                        byte[] headerEnding = new byte[]{
                                                0x0D, 0x0A, 0x0D, 0x0A // \r\n\r\n
                                        };
                                        int headerEnd = indexOf(allData, headerEnding, headerBegin);
                                        if (headerEnd == -1) {
                                            break;
                                        }

                                        int headerLen = 0;

                                        byte[] header = Arrays.copyOfRange(allData, headerBegin, headerEnd);
                                        try {
                                            String headerText = new String(header, "UTF-8");
                                            String[] headerLines = headerText.split("\r\n");
                                            Map<String, String> keys = new HashMap<>();

                                            for (String headerLine : headerLines) {
                                                // Splits on a colon with optional spaces around it;
                                                // lines that do not give exactly two pieces are
                                                // skipped.
                                                String[] headerTuple = headerLine.split("\\s*:\\s*");
                                                if (headerTuple.length != 2) {
                                                    continue;
                                                }

                                                keys.put(headerTuple[0], headerTuple[1]);
                                            }

                                            // The key lookup is case-sensitive, so only a header
                                            // spelled exactly Content-Range is used.
                                            if (keys.get("Content-Range") != null
                                                    && !keys.get("Content-Range").isEmpty()
                                            ) {
                                                String contentRange = keys.get("Content-Range");
                                                Matcher m = CONTENT_RANGE_PATTERN.matcher(contentRange);

                                                if (m.find()) {
                                                    // Numbers too large for a long throw
                                                    // NumberFormatException, and the catch below then
                                                    // skips this part.
                                                    long chunkStart = Long.parseLong(m.group(1));
                                                    long chunkEnd = Long.parseLong(m.group(2));
                                                    long totalChunkSize = Long.parseLong(m.group(3));

                                                    // \r\n\r\n
                                                    int chunkBegin = headerEnd + 2 * 2;
                                                    // The part body runs from after the blank line up to
                                                    // the next boundary's CRLF. Example: for "bytes
                                                    // 0-99/1000", len is 99 and the body is 100 bytes
                                                    // from headerEnd + 4. The next boundary sits at
                                                    // headerEnd + 104, and the search starts at
                                                    // headerEnd + 101.
                                                    if (chunkStart >= 0 && chunkEnd >= chunkStart
                                                            && chunkEnd - chunkStart <= allData.length - chunkBegin) {
                                                        int len = (int) (chunkEnd - chunkStart);
                                                        final int nextRangeStart = headerEnd + 2 + len;
                                                        final int nextRangeEnd = indexOf(allData, findingKey, nextRangeStart);
                                                        if (nextRangeEnd != -1 && nextRangeEnd >= chunkBegin) {
                                                            byte[] chunkBuff = Arrays.copyOfRange(allData, chunkBegin, nextRangeEnd);
                                                            sendChunk(chunkBuff, chunkStart, totalChunkSize, elapsedMs, url);
                                                            // headerLen lets the scan resume at the next
                                                            // boundary instead of rescanning this body.
                                                            headerLen = nextRangeEnd - headerBegin;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (UnsupportedEncodingException | NumberFormatException e) {

                                        }

                                        // continue at the next boundary, or just after this part's start when it was not read
                                        if (headerLen > 0) {
                                            currentPos = headerBegin + headerLen;
                                        } else {
                                            currentPos = headerBegin + 1;
                                        }
                                    }
                                } else {
                                    // in case of non chunk download
                                    byte[] chunkBuff = writer.toByteArray();
                                    // A single-range body becomes one chunk at the requested
                                    // start, with the total taken from Content-Range.
                                    sendChunk(chunkBuff, task.ranges.get(0).start, totalSize, SystemClock.elapsedRealtime() - startTs, this.task.url);
                                }
                            }
                            // Completion is posted even after an error. A receiver that bumps its
                            // generation in onError, as BufferedDownloader does, then ignores it.
                            sendEmptyMessage(2);
                        }
                    }

                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                } finally {
                    disconnect(conn);
                }
            } catch (IOException ex) {
                // IOExceptions not caught above, such as those from getResponseCode, are reported
                // here.
                sendError(ex);
            }
        }

        sendEmptyMessage(0);
    }

    /**
     * Acts only once. It sets the flag, interrupts the download thread if run has started, and
     * removes queued chunk and completion messages; queued error messages are kept.
     */
    public synchronized void cancel() {
        if (!this.mIsCancelled) {
            this.mIsCancelled = true;
            if ((this.thread != null)) {
                this.thread.interrupt();
            }

            removeMessages(3);
            removeMessages(2);
        }
    }

    /**
     * Tolerates null, because failure paths set conn to null before the finally block calls this
     * again.
     */
    public final void disconnect(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.disconnect();
        } catch (Exception ignored) {
        }
    }

    public final HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) this.task.url.openConnection();
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
        conn.setReadTimeout(DEFAULT_CONNECTION_TIME_OUT);

        // Configure headers
        String range = "";
        if (this.task.ranges.size() <= 0) {
            throw new IOException("Invalid Range");
        }

        // Builds one comma-separated Range value with inclusive ends: ranges (0,100) and (500,50)
        // give "bytes=0-99,500-549". If no usable range remains, that is an error.
        for (Range r : this.task.ranges) {
            if (r.start == 0 && r.length == -1) {
                continue;
            }
            range += (!range.isEmpty() ? "," : "") + r.start + "-" + (r.start + r.length - 1);
        }
        if (range.isEmpty()) {
            throw new IOException("Invalid Range");
        }
        conn.setRequestProperty("Range", "bytes=" + range);
        conn.setRequestProperty("User-Agent", this.task.userAgent);
        conn.setRequestProperty("Accept-Encoding", "identity"); // request the body without compression

        conn.setInstanceFollowRedirects(true);
        conn.setDoOutput(false);
        conn.connect();

        return conn;
    }

    /**
     * Wraps the bytes in a Chunk whose length is the array length and posts it as message 3 to
     * this Handler's looper.
     */
    public final void sendChunk(byte[] data, long position, long streamSize, long elapsedMs, URL url) {
        Chunk chunk = new Chunk();
        chunk.length = data.length;
        chunk.data = data;
        chunk.offset = position;
        chunk.totalSize = streamSize;
        chunk.elapsedMs = elapsedMs;
        obtainMessage(3, chunk).sendToTarget();
    }

    /**
     * Errors reach the listener as a MuxerStateException that holds only the message, followed by
     * a 0 message.
     */
    public final void sendError(Exception e) {
        obtainMessage(-1, new MuxerStateException(e.getMessage())).sendToTarget();
        sendEmptyMessage(0);
    }

    /**
     * Runs on the looper's thread; every call carries the task's generation, not a value per
     * message.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
                listener.onError(task.generation, (MuxerStateException) msg.obj);
                break;
            case 3:
                Chunk chunk = (Chunk) msg.obj;

                listener.onChunk(task.generation, chunk);
                break;
            case 2:
                listener.onComplete(task.generation);
                break;
        }
    }
}
