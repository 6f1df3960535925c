// Stand-in for ExoPlayer r1's SampleHolder (com.google.android.exoplayer), which is not served;
// written from the app's callers.
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    public ByteBuffer data;
    public int size;
    public int flags;
    public long timeUs;
    private final int bufferReplacementMode;

    public SampleHolder(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    // Makes room for length more bytes after the data's position, keeping what was written.
    public void ensureSpaceForWrite(int length) {
        int position = data == null ? 0 : data.position();
        if (data != null && data.capacity() >= position + length) {
            return;
        }
        ByteBuffer newData = bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT
                ? ByteBuffer.allocateDirect(position + length) : ByteBuffer.allocate(position + length);
        if (position > 0) {
            data.position(0);
            data.limit(position);
            newData.put(data);
        }
        data = newData;
    }
}
