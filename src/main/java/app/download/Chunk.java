/*
 * One downloaded byte span with its stream offset, stream size and fetch time.
 */
package app.download;

public class Chunk {
    public long offset = 0;
    public long length = -1;
    public long totalSize;
    public long elapsedMs;
    public byte[] data;
}
