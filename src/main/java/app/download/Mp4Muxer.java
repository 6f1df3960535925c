/*
 * Adds byte-level reads on top of the chunk queue. currentChunk is the partly consumed chunk,
 * chunkOffset is the index into it, and position is the stream offset of the next byte. read pulls
 * chunks through takeChunk and copies them into the caller's array. seek moves within currentChunk
 * when it can and otherwise falls back to the chunk-level seek.
 */
package app.download;

import java.net.URL;

public class Mp4Muxer extends BufferedDownloader {

    public Chunk currentChunk;
    public int chunkOffset = 0;
    public long position = 0;

    public Mp4Muxer(URL url) {
        super(url);
    }

    @Override
    public long bufferedLength() throws MuxerIoException, MuxerStateException {
        if (this.currentChunk == null) {
            return super.bufferedLength();
        }

        int localChunkBufferedLen = (int) this.currentChunk.length - this.chunkOffset;
        try {
            return localChunkBufferedLen + super.bufferedLength();
        } catch (MuxerIoException | MuxerStateException e) {
            // If the queue reports end of stream or an error but bytes remain in currentChunk,
            // those bytes are reported instead.
            if (localChunkBufferedLen > 0) {
                return localChunkBufferedLen;
            }
            throw e;
        }
    }

    @Override
    public void seek(long position) throws MuxerStateException, MuxerIoException {
        if (position == this.position) {
            return;
        }

        // Backward moves and targets outside currentChunk go through the queue-level seek. A
        // position equal to the chunk's end stays local, with chunkOffset equal to the chunk's
        // length.
        if (position < this.position || this.currentChunk == null || this.currentChunk.offset > position || this.currentChunk.offset + this.currentChunk.length < position) {
            super.seek(position);
            this.currentChunk = null;
            this.chunkOffset = 0;
        } else {
            this.chunkOffset = (int) (position - this.currentChunk.offset);
        }
        this.position = position;
    }

    public int read(byte[] output, int offset, long length) throws MuxerStateException, MuxerIoException {
        // All or nothing: returns 0 until at least length bytes are buffered.
        if (bufferedLength() < length) {
            return 0;
        }

        long read = 0;
        Chunk chunk = this.currentChunk;

        try {
            while (read < length) {
                if (chunk == null) {
                    chunk = takeChunk();
                }

                if (chunk == null) {
                    break;
                }

                // Example: with 10 bytes left in currentChunk and length 30, the else branch
                // copies 10, then the next chunk supplies 20 and stays current with chunkOffset
                // 20.
                if ((int) chunk.length - this.chunkOffset >= length - read) {
                    System.arraycopy(chunk.data, this.chunkOffset, output, (int) (offset + read), (int) (length - read));
                    this.chunkOffset += (int) (length - read);
                    read = length;
                    if (chunk.length <= this.chunkOffset) {
                        chunk = null;
                        this.chunkOffset = 0;
                        this.currentChunk = null;
                    }
                    this.currentChunk = chunk;
                } else {
                    int localChunkBufferedLen = (int) chunk.length - this.chunkOffset;
                    System.arraycopy(chunk.data, this.chunkOffset, output, (int) (offset + read), localChunkBufferedLen);
                    read += localChunkBufferedLen;
                    chunk = null;
                    this.chunkOffset = 0;
                    this.currentChunk = null;
                }
            }
        } catch (MuxerStateException e) {
            // An error that comes after some bytes were copied is dropped, so those bytes are
            // returned.
            if (read == 0) {
                throw e;
            }
        }

        this.position += read;

        return (int) read;
    }

}
