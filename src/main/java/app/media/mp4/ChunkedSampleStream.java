/*
 * Stitches a sequence of MP4 chunk sources into one ExoPlayer SampleSource timeline. addChunk
 * appends each chunk with its start offset and length in microseconds. Player calls go to the
 * current chunk with times shifted to chunk-relative, while sample timestamps and discontinuities
 * are shifted back by the chunk's start. Near or at a chunk's end, readData prepares the successor
 * through getNextChunk and switches with seekToChunk, which resets the other chunks, forces a
 * fresh format per track and posts the new index to the handler. Seeks pick the chunk by start
 * time and hold reads until readDiscontinuity reports the position.
 */
package app.media.mp4;

import android.os.Handler;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;

import com.dallania.media.format.mp4.Mp4ExtractorJni;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import rational.FractionPair;

public class ChunkedSampleStream implements SampleSource, SampleSource.SampleSourceReader {

    /**
     * Indices line up with chunkRanges and chunkEndRanges, since addChunk appends to all three
     * together.
     */
    public ArrayList<Mp4SampleSource> chunks;
    /**
     * Holds the endRange argument of addChunk; first.numerator is used as the chunk's start in
     * stream microseconds and second.numerator as its length.
     */
    public ArrayList<FractionPair> chunkRanges;
    public ArrayList<FractionPair> chunkEndRanges;
    /**
     * Index into chunks of current; only seekToChunk changes it.
     */
    public int currentIndex;
    /**
     * Incremented by register and decremented by release, both under lock.
     */
    public int referenceCount = 0;
    /**
     * Latest time passed to continueBuffering, prepare or readData; getBufferedPositionUs compares
     * against it.
     */
    public long lastSeekUs = 0;

    /**
     * Receives a CHUNK_CHANGED message on every chunk switch.
     */
    public Handler handler;

    /**
     * End of the chunk added last (start plus length), reported as the duration in every format
     * handed out.
     */
    public long endTimeUs;

    /**
     * Posted with the new chunk index whenever the chunk changes.
     */
    private static final int CHUNK_CHANGED = 99;

    public Mp4SampleSource current;
    /**
     * The successor prepared ahead by getNextChunk; null until then and cleared by seekToChunk.
     */
    public Mp4SampleSource next;
    public long[] pendingSeekUs;
    /**
     * Per track, true means readData must deliver a format before any sample.
     */
    public boolean[] needsFormat;
    public ReentrantLock lock;


    public ChunkedSampleStream(Handler handler) {
        super();
        this.currentIndex = 0;
        chunks = new ArrayList<Mp4SampleSource>();
        this.endTimeUs = 0;
        this.handler = handler;
        this.chunkRanges = new ArrayList<FractionPair>();
        this.chunkEndRanges = new ArrayList<FractionPair>();

        // Per-track state is sized for four tracks, so a track index of 4 or more throws.
        // NO_DISCONTINUITY marks no pending seek.
        this.pendingSeekUs = new long[4];
        this.current = null;
        this.next = null;

        this.needsFormat = new boolean[4];
        for (int i = 0; i < this.needsFormat.length; i++) {
            this.needsFormat[i] = true;
        }
        for (int i = 0; i < this.pendingSeekUs.length; i++) {
            this.pendingSeekUs[i] = SampleSource.NO_DISCONTINUITY;
        }
        this.lock = new ReentrantLock();
        this.lastSeekUs = 0;
    }

    /**
     * Requires a chunk to have been added, since current stays null until addChunk.
     */
    @Override
    public int getTrackCount() {
        return this.current.tracks.length;
    }

    /**
     * The track's format with its duration replaced by that of the whole stream.
     */
    @Override
    public MediaFormat getFormat(int index) {
        return current.tracks[index].format.copyWithDurationUs(endTimeUs);
    }

    /**
     * Reports data as available if either the current chunk or the prefetched next one has it;
     * next is asked with time relative to its own start, found through indexOf.
     */
    @Override
    public boolean continueBuffering(int index, long timeUs) {
        lastSeekUs = timeUs;
        if (current == null) {
            return false;
        }

        boolean nextAvailable = false;
        if (next != null) {
            nextAvailable = next.continueBuffering(index, timeUs - chunkRanges.get(chunks.indexOf(next)).first.numerator);
        }

        // Each chunk is asked in its own chunk-relative time.
        long currentStartUs = chunkRanges.get(currentIndex).first.numerator;

        boolean currentAvailable = current.continueBuffering(index, timeUs - currentStartUs);
        return (currentAvailable || nextAvailable);
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (current == null) {
            return;
        }
        // The chunk's extractor is expected to be the native MP4 extractor.
        Mp4ExtractorJni extractor = (Mp4ExtractorJni) current.extractor;
        // A positive errorState in the chunk is surfaced as an IOException with no message.
        if (current.errorState > 0) {
            throw new IOException();
        }
    }

    @Override
    public boolean prepare(long timeUs) {
        lastSeekUs = timeUs;
        if (current == null) {
            return false;
        }
        return current.prepare(timeUs);
    }


    /**
     * Converts the chunk's buffered position to stream time, e.g. a chunk starting at 10,000,000
     * with 1,200,000 buffered gives 11,200,000; -1 when there is no chunk.
     */
    @Override
    public long getBufferedPositionUs() {
        if (current == null) {
            return -1L;
        }

        long presentationUs = current.getBufferedPositionUs();

        long currentStartTime = chunkRanges.get(this.currentIndex).first.numerator;
        presentationUs = currentStartTime + presentationUs;
        if (presentationUs < lastSeekUs) {
            boolean allRead = true;
            for (int i = 0; i < current.tracks.length; i++) {
                if (allRead && current.tracks[i].sampleQueue.isEmpty()) {
                    allRead &= true;
                } else {
                    allRead &= false;
                }
            }
        }
        return presentationUs;
    }

    @Override
    public void enable(int index, long timeUs) {
    }

    @Override
    public void disable(int index) {
    }


    @Override
    public int readData(int index, long timeUs, MediaFormatHolder formatHolder, SampleHolder decoderInputBuffer) {
        if (current == null) {
            return SampleSource.END_OF_STREAM;
        }
        lastSeekUs = timeUs;
        // While a seek is pending for the track, nothing is read until readDiscontinuity reports the position.
        if (pendingSeekUs[index] != SampleSource.NO_DISCONTINUITY) {
            return SampleSource.NOTHING_READ;
        }
        long currentStartTime = chunkRanges.get(currentIndex).first.numerator;
        // After construction or a chunk switch, each track first gets the format once, before any
        // sample is read.
        if (needsFormat[index]) {
            formatHolder.format = current.tracks[index].format.copyWithDurationUs(this.endTimeUs);
            needsFormat[index] = false;
            return SampleSource.FORMAT_READ;
        }

        // The chunk is read with chunk-relative time.
        int kind = current.readData(index, timeUs - currentStartTime, formatHolder, decoderInputBuffer);

        if (kind == SampleSource.FORMAT_READ) {
            needsFormat[index] = false;
            formatHolder.format = formatHolder.format.copyWithDurationUs(this.endTimeUs);
        }

        Mp4SampleSource targetSource = current;
        int targetChunkIndex = currentIndex;
        if (kind == SampleSource.END_OF_STREAM) {
            // A track at its chunk's end reads on into the next chunk, made ready here so that its
            // start comes as no discontinuity.
            getNextChunk();
            // foundEnd stays true only if every track of the current chunk reports endOfStream.
            boolean foundEnd = true;
            for (int i = 0; i < current.tracks.length; i++) {
                if (foundEnd && !current.tracks[i].endOfStream) {
                    foundEnd &= false;
                    break;
                } else {
                    foundEnd &= true;
                }
            }
            // Once every track of the chunk has ended, the next chunk takes over. NOTHING_READ makes the
            // caller ask again, and only the last chunk returns end of stream.
            if (foundEnd) {
                if (currentIndex >= chunks.size() - 1) {
                    return SampleSource.END_OF_STREAM;
                }
                seekToChunk(currentIndex + 1);

                return SampleSource.NOTHING_READ;
            }

            // When only some tracks have ended, this track reads from the prefetched next chunk
            // using that chunk's offset; without next it reads current again.
            if (next != null) {
                targetSource = getNextChunk();
                targetChunkIndex = chunks.indexOf(targetSource);
            }

            kind = targetSource.readData(index, timeUs - chunkRanges.get(targetChunkIndex).first.numerator, formatHolder, decoderInputBuffer);
            if (kind == SampleSource.FORMAT_READ) {
                formatHolder.format = formatHolder.format.copyWithDurationUs(this.endTimeUs);
                return SampleSource.FORMAT_READ;
            }
        }

        FractionPair cr = chunkRanges.get(currentIndex);
        // Example: a 12,000,000 chunk with 10,500,000 buffered leaves 1,500,000, inside the 2 s
        // window, so the successor is prefetched if the chunk is at least 10 s long.
        long remainUs = (cr.second.numerator) - targetSource.getBufferedPositionUs();
        int lastChunkIndex = targetChunkIndex;
        // Prefetch the following chunk shortly before the current one runs out.
        if (remainUs < (2 * 1000 * 1000) && remainUs > 0 && next == null && cr.second.numerator >= 10 * 1000 * 1000) {
            // Counting the chunk being prefetched lets an end of stream from the second-to-last
            // chunk pass through as END_OF_STREAM.
            if (targetChunkIndex == currentIndex) {
                lastChunkIndex++;
            }
            getNextChunk();
        }

        // Samples are moved into stream time, e.g. 250,000 in a chunk starting at 10,000,000
        // becomes 10,250,000.
        if (decoderInputBuffer != null && kind == SampleSource.SAMPLE_READ) {
            FractionPair targetRange = chunkRanges.get(targetChunkIndex);
            decoderInputBuffer.timeUs += targetRange.first.numerator;
        }
        if (lastChunkIndex >= chunks.size() - 1 && kind == SampleSource.END_OF_STREAM) {
            return SampleSource.END_OF_STREAM;
        }
        // A chunk's end before the last chunk becomes NOTHING_READ, so the player polls again.
        if (kind == SampleSource.END_OF_STREAM) {
            return SampleSource.NOTHING_READ;
        }
        return kind;
    }

    @Override
    public long readDiscontinuity(int index) {
        if (current == null) {
            return SampleSource.NO_DISCONTINUITY;
        }
        long currentPos = current.readDiscontinuity(index);
        if (currentPos != SampleSource.NO_DISCONTINUITY) {
            pendingSeekUs[index] = SampleSource.NO_DISCONTINUITY;
            long startTime = chunkRanges.get(this.currentIndex).first.numerator;
            return startTime + currentPos;
        }
        if (pendingSeekUs[index] != SampleSource.NO_DISCONTINUITY) {
            long pending = pendingSeekUs[index];
            pendingSeekUs[index] = SampleSource.NO_DISCONTINUITY;
            return pending;
        }
        return SampleSource.NO_DISCONTINUITY;
    }

    /**
     * Example: with chunks starting at 0, 10,000,000 and 20,000,000, seeking to 15,000,000 matches
     * the first two and picks chunk 1, which is then sought to 5,000,000.
     */
    @Override
    public void seekToUs(long timeUs) {
        int targetChunkIndex = -1;

        if (timeUs <= 0) {
            targetChunkIndex = 0;
        } else {
            for (int i = 0; i < chunkRanges.size(); i++) {
                FractionPair range = chunkRanges.get(i);
                long currentUs = range.first.numerator;
                // Within 2,000 µs before a start, that chunk is picked; seeking to 9,999,000
                // chooses the chunk at 10,000,000 with relative time -1,000.
                if (timeUs >= currentUs || Math.abs(timeUs - currentUs) < 2 * 1000) {
                    // Chunks whose start denominator is not positive are never chosen.
                    if (range.first.denominator > 0) {
                        targetChunkIndex = i;
                    }
                }
            }
        }

        if (targetChunkIndex >= 0) {
            // Seeking inside the current chunk keeps it, since seekToChunk ignores the same index.
            seekToChunk(targetChunkIndex);
        }

        // Every track is held at NOTHING_READ in readData until readDiscontinuity reports the seek.
        for (int i = 0; i < pendingSeekUs.length; i++) {
            pendingSeekUs[i] = timeUs;
        }
        long relativeTimeUs = timeUs - (chunkRanges.get(targetChunkIndex).first.numerator);
        current.seekToUs(relativeTimeUs);


    }


    /**
     * Chunks are released only when the count falls from 1 to 0; a release at 0 does nothing.
     */
    @Override
    public void release() {
        this.lock.lock();
        if (this.referenceCount != 0) {
            this.referenceCount -= 1;
            if (this.referenceCount == 0) {
                for (Mp4SampleSource chunk : this.chunks) {
                    chunk.release();
                }
            }
        }
        this.lock.unlock();
    }

    /**
     * Returns this same object; each register must be matched by one release.
     */
    @Override
    public SampleSource.SampleSourceReader register() {
        this.lock.lock();
        this.referenceCount++;
        this.lock.unlock();

        return this;
    }

    /**
     * Example: endRange (10 s, 12 s) stores start 10,000,000 and length 12,000,000 and sets
     * endTimeUs to 22,000,000; each call overwrites endTimeUs with the newest chunk's end.
     */
    public void addChunk(Mp4SampleSource source, FractionPair startRange, FractionPair endRange) {
        if (this.chunks.size() == this.currentIndex) {
            // The chunk landing at currentIndex becomes current, so the first chunk added is
            // current.
            this.current = source;
        }
        // Start loading the chunk right after the current one in advance.
        if (this.chunks.size() == this.currentIndex + 1) {
            source.prepare(0);
        }
        this.chunks.add(source);

        FractionPair endRangeUs = new FractionPair(endRange.first.toDenominator(1000 * 1000), endRange.second.toDenominator(1000 * 1000));
        FractionPair startRangeUs = new FractionPair(startRange.first.toDenominator(1000 * 1000), startRange.second.toDenominator(1000 * 1000));

        this.chunkEndRanges.add(startRangeUs);
        this.chunkRanges.add(endRangeUs);
        long endTime = endRangeUs.first.numerator + endRangeUs.second.numerator;
        this.endTimeUs = endTime;
    }


    /**
     * An out-of-range index or the current index does nothing.
     */
    public void seekToChunk(int index) {
        if (index >= chunks.size()) {
            return;
        }
        if (index == this.currentIndex) {
            return;
        }

        next = null;
        for (int i = 0; i < chunks.size(); i++) {
            Mp4SampleSource s = chunks.get(i);
            // Every other chunk with an open muxer has it closed and its track queues cleared, so
            // a later switch back restarts it from a fresh state.
            if (null != s && i != index) {
                s.seekPending = false;
                s.lastSeekTime = 0;
                s.currentSample = null;

                if (s.muxer != null) {

                    s.muxer.close();

                    s.muxer = null;

                    for (Mp4SampleSource.TrackState t : s.tracks) {
                        t.sampleQueue.clear();
                        t.endOfStream = false;
                        t.needsFormat = true;
                    }

                }
            }
        }
        current = null;
        // Every track sends its format again from the new chunk before samples.
        for (int i = 0; i < needsFormat.length; i++) {
            needsFormat[i] = true;
        }
        this.currentIndex = index;
        current = chunks.get(currentIndex);

        current.prepare(0);

        // The message has what 99, arg1 the new chunk index and obj this stream.
        this.handler.obtainMessage(CHUNK_CHANGED, this.currentIndex, 0, this).sendToTarget();

        // When getFormat(0).durationUs is at most 5,000,000, the successor is prepared now instead of waiting for
        // the 2 s window in readData.
        if (current.getFormat(0).durationUs <= 5 * 1000 * 1000) {
            getNextChunk();
        }
    }

    /**
     * Returns the cached next; at the last chunk it returns current without setting next.
     */
    public final Mp4SampleSource getNextChunk() {
        if (next != null) {
            return next;
        }
        if (currentIndex + 1 >= chunks.size()) {
            return current;
        }
        Mp4SampleSource nextChunk = chunks.get(currentIndex + 1);
        nextChunk.prepare(0);
        nextChunk.seekToUs(0);
        // One discontinuity per track of current is drained from the successor after its seek to
        // 0.
        for (int i = 0; i < current.tracks.length; i++) {
            nextChunk.readDiscontinuity(i);
        }
        next = nextChunk;
        return nextChunk;
    }
}
