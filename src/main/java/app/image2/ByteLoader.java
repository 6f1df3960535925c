/*
 * Downloads one LoadTask and hands the response body on as input streams through handlePart, which
 * subclasses override. execute builds the connection (custom headers, and a form POST when params
 * exist), reads the status and the response headers, and then takes one of two paths. A multipart
 * body is split on its boundary into one in-memory stream per part. Any other body is copied to
 * memory or a private file and read back as a single stream. All results travel through fields of
 * the shared request object, and execute blocks the calling thread until the last message is
 * posted.
 */
package app.image2;

import android.content.Context;
import android.os.Message;

import app.config2.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs one LoadTask over HttpURLConnection on the calling thread and posts to the task's handler:
 * what 4 after the headers, 5 after each read chunk, 3 for each body part, 6 when reading is
 * stopped, 2 on errors and 1 at the normal end.
 * The inherited aborted flag is checked after every handed-on part and every read chunk; once
 * true, reading stops.
 */
public class ByteLoader extends LoadJob {
    /**
     * Set to true by reportError.
     */
    public boolean stopped = false;

    /**
     * Stores the task in the inherited request field that every other method reads.
     */
    public ByteLoader(LoadTask task) {
        request = task;
    }

    /**
     * The stream is added before the message is sent, so a receiver handling what 3 finds it in
     * request.streams. The list is created on first use and collects the parts in arrival order.
     */
    public void handlePart(InputStream in) {
        Message msg = request.handler.obtainMessage();
        msg.what = 3;
        msg.obj = request;
        if (request.streams == null) request.streams = new ArrayList<>();

        request.streams.add(in);
        request.handler.sendMessage(msg);
    }


    /**
     * The reason code travels in request.errorReason; this file uses 5 for an unexpected status and 1
     * when no connection was made.
     */
    public void reportError(int reason) {
        stopped = true;

        Message msg = request.handler.obtainMessage();
        msg.what = 2;
        msg.obj = request;
        // errorReason is written before sendMessage, so the handler reads the matching code.
        request.errorReason = reason;
        request.handler.sendMessage(msg);
    }

    public void execute() {
        // Without a task there is no handler to report to, so nothing is posted.
        if (request == null) return;
        AppConfig appconf = AppConfig.getInstance(request.getContext());

        HttpURLConnection conn = null;
        if (request != null) {
            // any failure while preparing or opening the request leaves no connection
            try {
                URL url = request.uri.toURL();

                RequestLogger.getInstance(request.getContext()).log();

                conn = (HttpURLConnection) url.openConnection();

                // The user agent comes from AppConfig for the task's context.
                conn.setRequestProperty("User-Agent", appconf.getAgent(request.getContext()));

                // request.headers must not be null; each entry is a name, value pair. They are set
                // before a body is written, since writing it connects.
                for (String[] pair : request.headers)
                    conn.setRequestProperty(pair[0], pair[1]);

                List<String[]> params = request.params;

                // A non-empty params list turns the request into a form POST; with null or empty
                // params the connection keeps its default method, GET.
                if (params != null && params.size() > 0) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");

                    conn.setUseCaches(false);

                    ArrayList<String> pairs = new ArrayList<String>(params.size());
                    boolean first = true;
                    String urlparams = "";

                    for (String param[] : params) {
                        String name = param[0];
                        String value = param[1];

                        // Example: params ("q","a b") and ("n","1") give "q=a+b&n=1", because
                        // URLEncoder turns a space into a plus.
                        urlparams = urlparams + (first ? "" : "&") + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");

                        first = false;
                    }
                    // Getting the output stream connects, so every request property must be set
                    // before this line; closing the writer flushes the body.
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(urlparams);
                    writer.close();

                    os.close();
                }

                // When a body was written the connection is already open, and this call does
                // nothing more.
                conn.connect();
            } catch (IOException e) {
                conn = null;
            }
        }
        Boolean needLogin = false;
        // 500 remains the code when getResponseCode fails for any other reason, so that case is
        // reported as error 5 below.
        int response = HttpURLConnection.HTTP_INTERNAL_ERROR;
        // Without a connection, the final else posts error 1 and nothing else.
        if (conn != null) {
            try {
                response = conn.getResponseCode();
            } catch (IOException e) {
                // An IOException whose message mentions authentication is taken as 401, so the
                // login handling below applies.
                if (e.getMessage() != null && e.getMessage().contains("authentication"))
                    response = HttpURLConnection.HTTP_UNAUTHORIZED;
            }
            if (response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_FORBIDDEN) {
                needLogin = true;
            } else if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL) {
                reportError(5);
            }

            // The host is taken from the connection's URL; only a response from the configured
            // host gets the login check below.
            boolean sameHost = request.sender.groupConfig.host.equals(conn.getURL().getHost());

            InputStream is = null;
            // An error status makes getInputStream throw, so the error body is read instead;
            // getErrorStream returns null when there is no body.
            try {
                is = conn.getInputStream();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                is = null;
            } catch (IOException ioe) {
                is = conn.getErrorStream();
            }

            boolean succeeded = true;

            // With no body, a 401 or 403 calls request.dispatch(). succeeded stays true here, so
            // message 1 still follows.
            if (is == null) {
                if (needLogin) {
                    request.dispatch();
                }
            } else {

                final int datasize = conn.getContentLength();

                RequestLogger.getInstance(request.getContext()).log();

                // Only the first value of each header is kept. The null key, which
                // HttpURLConnection uses for the status line, is skipped.
                final Map<String, List<String>> map = conn.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().get(0);
                    if (key == null) continue;

                    String[] header = {key, value};
                    request.responseHeaders.add(header);
                    // the charset is parsed from the content type but not kept
                    if (header[0].equalsIgnoreCase("Content-Type")) {
                        int charsetIndex = header[1].indexOf("charset=");
                        if (charsetIndex > -1) {
                            String charset = header[1].substring(charsetIndex + 8);
                            int end = charset.indexOf(";");
                            if (end > -1) {
                                charset = charset.substring(0, end);
                            }
                        }
                    }
                }

                // Message 4 goes out before any body byte is read, so a receiver can use
                // responseHeaders and contentLength first.
                Message msg = request.handler.obtainMessage();
                msg.what = 4;
                msg.obj = request;
                // contentLength carries the announced length, -1 if unknown.
                request.contentLength = datasize;
                request.handler.sendMessage(msg);

                String datatype = conn.getHeaderField("Content-Type");

                // A multipart type that carries a boundary parameter selects part splitting; every
                // other type takes the single-stream path below.
                if (datatype != null && datatype.startsWith("multipart", 0) && datatype.contains("boundary=")) {

                    // Everything after "boundary=" is kept. For example, multipart/mixed;
                    // boundary="frame" gives the boundary frame, a delimiter of CR LF - - f r a m
                    // e and a size of 9.
                    String bound = datatype.substring(datatype.indexOf("boundary=") + 9, datatype.length()).replace("\"", "");

                    byte[] boundaryBytes = bound.getBytes();

                    WeakReference<InputStream> streamRef = new WeakReference<InputStream>(is);
                    if (streamRef.get() != null) {
                        InputStream in = streamRef.get();

                        int s;

                        // CR LF "--" followed by the boundary
                        int rs = 4;
                        int size = rs + boundaryBytes.length;
                        Byte[] boundary;
                        boundary = new Byte[size];
                        boundary[0] = 0x0D;
                        boundary[1] = 0x0A;
                        boundary[2] = 0x2D;
                        boundary[3] = 0x2D;


                        for (int b = 0; b < boundaryBytes.length; b++)
                            boundary[rs + b] = boundaryBytes[b];

                        ByteArrayOutputStream bodyBuf = null;

                        // sliding window over the most recently read bytes
                        Byte[] readBuffer = new Byte[size];
                        try {
                            s = in.read();
                            while (s > -1) {
                                // Shifts the window one byte left and appends the new byte. Until
                                // size bytes have been read, the leading slots stay null, so
                                // nothing can match.
                                System.arraycopy(readBuffer, 1, readBuffer, 0, readBuffer.length - 1);
                                readBuffer[readBuffer.length - 1] = (byte) s;
                                // Arrays.equals compares the boxed bytes element by element.
                                if (Arrays.equals(readBuffer, boundary)) {
                                    // bodyBuf stays null until the first delimiter, so bytes
                                    // before it are never handed on; each later delimiter closes
                                    // the part collected since the previous one.
                                    if (bodyBuf != null) {
                                        byte[] dat = bodyBuf.toByteArray();
                                        // the part body starts after the blank line that ends its headers
                                        int f;
                                        for (f = 0; f < dat.length && f <= dat.length - 5
                                                && !(dat[f] == 0x0D && dat[f + 1] == 0x0A && dat[f + 2] == 0x0D && dat[f + 3] == 0x0A); f++) {
                                        }
                                        // When the delimiter matches, its first size - 1 bytes,
                                        // that is boundaryBytes.length + 3, are already in bodyBuf; for
                                        // frame the last 8 bytes are cut.
                                        byte[] d = Arrays.copyOfRange(dat, f + 4, dat.length - (boundaryBytes.length + 3));
                                        InputStream ins = new ByteArrayInputStream(d);
                                        handlePart(ins);
                                        // Checking aborted after each part stops the split without
                                        // reading the rest of the stream.
                                        if (aborted) break;
                                    }
                                    bodyBuf = new ByteArrayOutputStream();
                                } else
                                if (bodyBuf != null && ((bodyBuf.size() == 0 && (s != 0x0D && s != 0x0A)) || (bodyBuf.size() > 0))) {
                                    bodyBuf.write(s);
                                }
                                s = in.read();
                            }
                        }
                        catch (IOException ioe) {
                            // a read error ends the multipart stream
                        }

                    }

                    try {
                        // This path closes the stream itself; message 1 follows after disconnect.
                        is.close();
                    }catch(IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    OutputStream dest = null;
                    InputStream rdest = null;
                    boolean isMemory = false;
                    // An unknown length (-1), more than 63488 bytes, or a caller-given tempFile
                    // sends the body to a file. For example, Content-Length 50000 stays in memory,
                    // while 100000 goes to the private file tmp_.
                    if (datasize == -1 || datasize > 62*1024 || request.tempFile != null) {
                        if (request.tempFile == null) {
                            try {
                                // MODE_PRIVATE replaces any earlier tmp_ content. If the file
                                // can't be opened, the body falls back to memory and isMemory
                                // records that.
                                dest = request.getContext().openFileOutput("tmp_", Context.MODE_PRIVATE);
                            } catch (FileNotFoundException e) {
                                dest = new ByteArrayOutputStream();
                                isMemory = true;
                            }
                        }
                        else {
                            try {
                                dest = new FileOutputStream(request.tempFile);
                            } catch (FileNotFoundException e) {
                                dest = new ByteArrayOutputStream();
                                isMemory = true;
                            }
                        }
                    } else {
                        dest = new ByteArrayOutputStream();
                        isMemory = true;
                    }


                    // Reads in chunks of 63488 bytes, the same as the memory limit above.
                    byte[] buf = new byte[62*1024];
                    int len = 0;
                    int received = 0;

                    // cleared when the body is abandoned and must not be handed on
                    boolean needcheck = true;

                    try {
                        while ((len = is.read(buf)) != -1) {
                            dest.write(buf, 0, len);

                            // a login answer from the own host ends the request
                            if (needLogin && received == 0 && sameHost) {
                                // Only the first chunk is checked. A text/xml body is abandoned
                                // when the chunk holds code="101" after its first byte, and any
                                // other type is abandoned at once. The type must equal text/xml
                                // exactly, so a value with a charset parameter takes the second
                                // branch.
                                if (new String(buf).indexOf("code=\"101\"") > 0 && "text/xml".equals(datatype)) {
                                    is.close();
                                    dest.close();
                                    request.dispatch();
                                    needcheck = false;
                                    // succeeded false makes execute return without posting message
                                    // 1.
                                    succeeded = false;
                                    break;
                                } else
                                if (!"text/xml".equals(datatype)) {
                                    is.close();
                                    dest.close();
                                    request.dispatch();
                                    needcheck = false;
                                    succeeded = false;
                                    break;
                                }
                            }

                            // received counts all bytes read so far and becomes loaded for the
                            // progress message.
                            received += len;
                            Message progressMsg = request.handler.obtainMessage();
                            progressMsg.what = 5;
                            progressMsg.obj = request;
                            request.loaded = received;
                            request.contentLength = datasize;
                            request.handler.sendMessage(progressMsg);

                            // An abort closes both streams, posts 6 and hands nothing on.
                            // succeeded stays true, so message 1 is still posted afterwards.
                            if (aborted) {
                                dest.close();
                                is.close();
                                Message stopMsg = request.handler.obtainMessage();
                                stopMsg.what = 6;
                                stopMsg.obj = request;
                                request.handler.sendMessage(stopMsg);
                                needcheck = false;
                                break;
                            }
                        }
                    } catch (IOException ioe) {
                        // a read error keeps what was received so far
                    }

                    // Reached when the read loop ends normally or through a read error; the data
                    // written so far is handed on as one stream.
                    if (needcheck) {
                        try {
                            dest.flush();
                        }catch (IOException e) {

                        }
                        // Memory data is wrapped in a BufferedInputStream, which supports mark and
                        // reset.
                        if (isMemory) {
                            rdest = new ByteArrayInputStream(((ByteArrayOutputStream) dest).toByteArray());
                            rdest = new BufferedInputStream(rdest);
                        } else {
                            if (request.tempFile == null)
                                try {
                                    // The written file is reopened for reading. If that fails, the
                                    // write descriptor or the memory bytes are read instead.
                                    rdest = request.getContext().openFileInput("tmp_");
                                } catch (FileNotFoundException fnfe) {
                                    if (dest instanceof FileOutputStream) {
                                        FileDescriptor fd = null;
                                        try {
                                            fd = ((FileOutputStream) dest).getFD();
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                        rdest = new FileInputStream(fd);
                                    } else {
                                        rdest = new ByteArrayInputStream(((ByteArrayOutputStream) dest).toByteArray());
                                    }
                                    rdest = new BufferedInputStream(rdest);
                                }
                            else {
                                    // A caller-given tempFile that no longer exists leaves rdest
                                    // null, and handlePart then receives null.
                                    if (request.tempFile.exists()) {
                                        try {
                                            rdest = new java.io.FileInputStream(request.tempFile);
                                        } catch (FileNotFoundException fnfe) {
                                            if (dest instanceof FileOutputStream) {
                                                FileDescriptor fd = null;
                                                try {
                                                    fd = ((FileOutputStream) dest).getFD();
                                                } catch (IOException ioe) {
                                                    ioe.printStackTrace();
                                                }

                                                rdest = new FileInputStream(fd);
                                            } else {
                                                rdest = new ByteArrayInputStream(((ByteArrayOutputStream) dest).toByteArray());
                                            }
                                            rdest = new BufferedInputStream(rdest);
                                        }
                                    }
                            }
                        }
                        try {
                            // dest is closed only after rdest has been opened.
                            dest.close();
                        } catch (IOException e) {
                        }

                        if (!isMemory) {
                            if (request.tempFile == null) {
                                // tmp_ is deleted while rdest still has it open; on Android's
                                // Linux file system an open stream keeps reading an unlinked file.
                                request.getContext().deleteFile("tmp_");
                            }
                        }
                        try {
                            is.close();
                        }catch(IOException e) {
                        }
                        if (rdest != null)
                            rdest.mark(0);
                        handlePart(rdest);
                    }
                }
            }
            // Every path that has a connection disconnects before the final message.
            conn.disconnect();

            // Only the login check clears succeeded, so only that case posts no message 1.
            if (!succeeded) return;

            Message msg = request.handler.obtainMessage();
            msg.what = 1;
            msg.obj = request;
            request.handler.sendMessage(msg);
        } else
            reportError(1);
    }
}
