/*
 * Supplies ExoPlayer with one video and one audio track of an MP4: a native extractor gives sample
 * timing and byte positions, and an Mp4Muxer opened on the source URL supplies the sample bytes.
 * prepare runs first and does the setup. It chooses the tracks and takes the earliest first-sample
 * time as a common zero. It finds the byte offset just past the requested time range, when a range
 * is set, and opens the muxer at the first sample. pumpSamples moves samples whose bytes are
 * already buffered into per-track ring queues, and both continueBuffering and readData call it;
 * readData then dequeues, turns AVC length prefixes into start codes and sets flags. seekToUs
 * moves the extractor and the muxer and raises a per-track discontinuity, and readData returns
 * nothing for a track until that discontinuity is read.
 */
package app.media.mp4;

import android.content.Context;
import android.media.MediaExtractor;
import android.util.Log;

import app.download.Mp4Muxer;
import app.download.MuxerIoException;
import app.download.MuxerStateException;
import app.image.frame.FrameBuffer;
import rational.Fraction;
import rational.FractionPair;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;

import com.dallania.media.format.mp4.Mp4ExtractorJni;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class Mp4SampleSource implements SampleSource, SampleSource.SampleSourceReader {

    /**
     * Shared native extractor, cast to Mp4ExtractorJni wherever it is used; the constructor raises
     * its reference count and the last release hands it back.
     */
    public SampleOutput extractor = null;
    /**
     * Starts at 1 for the constructor's caller; register adds one per caller and release tears
     * down only when the count returns to zero.
     */
    public int refCount = 0;
    /**
     * Position in tracks, not a file track number; -1 until prepare finds the first enabled audio
     * track.
     */
    public int audioStreamIndex = -1;
    /**
     * Position in tracks, not a file track number; -1 until prepare finds the first enabled video
     * track.
     */
    public int videoStreamIndex = -1;
    /**
     * Position given to the last seekToUs, clamped at 0; readData flags samples before it as
     * decode-only.
     */
    public long lastSeekTime;
    public Mp4Muxer muxer;
    /**
     * Byte just before the first sample past the requested range, found in prepare; 0 means no
     * limit, and pumpSamples treats reaching it as end of data.
     */
    public long rangeEndOffset;
    public boolean initialized = false;
    /**
     * first is the start of the requested window and second its length; a length of 0 means the
     * rest of each track.
     */
    public FractionPair timeRange = null;
    /**
     * Sample read from the extractor but not yet queued, kept so pumpSamples resumes with it
     * instead of reading past it.
     */
    public Mp4Sample currentSample = null;
    public String userAgent = "";
    /**
     * Last playback position given by the player; getBufferedPositionUs never returns less.
     */
    public long requestedPosition;

    public TrackState[] tracks;
    /**
     * Maps a file track index to its position in tracks; only the entries for the chosen tracks
     * are set.
     */
    public int[] streamIndexes;
    /**
     * Set to 1 when prepare fails to open or fill the muxer; maybeThrowError then reports it.
     */
    public int errorState = 0;
    /**
     * True from seekToUs until the next readData; seekToUs drops any seek that arrives meanwhile.
     */
    public boolean seekPending;
    public URL sourceUrl;

    /**
     * The extractor is cast to Mp4ExtractorJni here, so sampleOutput has to be one.
     */
    public Mp4SampleSource(SampleOutput sampleOutput, Context context, FractionPair timeRange, URL sourceUrl, String userAgent) {

        this.extractor = sampleOutput;
        ((Mp4ExtractorJni) this.extractor).refCount++;
        this.refCount = 1;
        this.tracks = new TrackState[0];
        this.seekPending = false;

        this.timeRange = timeRange;
        this.userAgent = userAgent;
        this.sourceUrl = sourceUrl;
        // With no range given, start and length are both 0 in microseconds, which prepare reads as
        // the whole track.
        if (this.timeRange == null)
            this.timeRange = new FractionPair(new Fraction(0, 1000000), new Fraction(0, 1000000));
    }


    @Override
    public MediaFormat getFormat(int track) {

        return tracks[track].format;
    }

    /**
     * Track setup and range scanning run only on the first call; the muxer is opened on the first
     * call that has tracks and is retried on later calls while it is still null. Returns true once
     * any track was chosen, even if the muxer failed, which maybeThrowError then reports.
     */
    @Override
    public boolean prepare(long startPositionUs) {

        Mp4Sample sample;
        if (!initialized) {
            initialized = true;
            // Track count comes from the size of the parsed moov box's track list.
            int trackCount = ((List) ((Mp4ExtractorJni) extractor).jni.getMoov().get("tracks")).size();

            streamIndexes = new int[trackCount];
            int trackIndex = 0;
            while (trackIndex < trackCount) {
                SampleInfo trackInfo = ((Mp4ExtractorJni) extractor).jni.getTrack(trackIndex);
                ((Mp4ExtractorJni) extractor).EnableTrackNative(((Mp4ExtractorJni) extractor).extractorHandle, trackIndex, false);
                if (trackInfo.enabled) {
                    // Only the first enabled video track is used; later video tracks are skipped.
                    if (trackInfo.trackType == 1 && videoStreamIndex == -1 ) { // video stream
                        videoStreamIndex = tracks.length;
                        streamIndexes[trackIndex] = videoStreamIndex;
                        TrackState ts = new TrackState();
                        ts.trackInfo = trackInfo;
                        ts.needsFormat = true;
                        ts.discontinuityUs = 0;
                        ts.timescale = trackInfo.timescale;
                        // Range in the track's own timescale: the start, then the requested length
                        // or, when that is not positive, the full track duration; e.g. timescale
                        // 90000 and a 2 s start give 180000.
                        ts.trackRange = new FractionPair(this.timeRange.first.toDenominator(ts.timescale),
                                (this.timeRange.second.numerator > 0 ? this.timeRange.second.toDenominator(ts.timescale) : trackInfo.duration.toDenominator(ts.timescale)));
                        ts.trackIndex = trackIndex;
                        ((Mp4ExtractorJni) extractor).EnableTrackNative(((Mp4ExtractorJni) extractor).extractorHandle, trackIndex, true);
                        // The duration given to the player is the range length in microseconds.
                        MediaFormat format = new MediaFormat(String.valueOf(trackInfo.trackId), trackInfo.mimeType, -1, -1,
                                ts.trackRange.second.toDenominator(1000000).numerator, trackInfo.width, trackInfo.height, 0, 1f, -1, -1, null, Long.MAX_VALUE, trackInfo.initializationData, false, -1, -1);
                        ts.format = format;

                        // Appends by copying into an array one slot longer, so the new track's
                        // position equals the old length stored in videoStreamIndex.
                        TrackState[] tmpTracks = new TrackState[this.tracks.length + 1];
                        System.arraycopy(this.tracks, 0, tmpTracks, 0, this.tracks.length);
                        tmpTracks[this.tracks.length] = ts;
                        this.tracks = tmpTracks;
                    }
                    else if (trackInfo.trackType == 2 && audioStreamIndex ==-1) { // audio stream

                        // Mirrors the video branch for the first enabled audio track, giving the
                        // format a channel count and sample rate instead of dimensions.
                        TrackState ts = new TrackState();
                        audioStreamIndex = tracks.length;
                        ts.trackInfo = trackInfo;
                        ts.needsFormat = true;
                        streamIndexes[trackIndex] = audioStreamIndex;
                        ts.trackIndex = trackIndex;
                        ts.timescale = trackInfo.timescale;
                        ts.trackRange = new FractionPair(this.timeRange.first.toDenominator(ts.timescale),
                                (this.timeRange.second.numerator > 0 ? this.timeRange.second.toDenominator(ts.timescale) :
                                        trackInfo.duration.toDenominator(ts.timescale)));
                        ts.discontinuityUs = 0;
                        ((Mp4ExtractorJni) extractor).EnableTrackNative(((Mp4ExtractorJni) extractor).extractorHandle, trackIndex, true);
                        MediaFormat format = new MediaFormat(String.valueOf(trackInfo.trackId), trackInfo.mimeType, -1, -1,
                                ts.trackRange.second.toDenominator(1000000).numerator,
                                -1, -1, -1, -1.0f,
                                trackInfo.channelCount,  ((int)trackInfo.sampleRate),
                                "eng",
                                Long.MAX_VALUE,
                                trackInfo.initializationData,
                                false,  -1,  -1);

                        ts.format = format;

                        TrackState[] tmpTracks = new TrackState[this.tracks.length + 1];
                        System.arraycopy(this.tracks, 0, tmpTracks, 0, this.tracks.length);
                        tmpTracks[tmpTracks.length - 1] = ts;
                        this.tracks = tmpTracks;
                    }
                }
                trackIndex++;
            }
            ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle, this.timeRange.first.toDenominator(1000000).numerator, false);

            // No range set: find each chosen track's first decode time and take the earliest as
            // the common zero.
            if (this.timeRange.first.numerator <= 0 && this.timeRange.second.numerator <= 0) {

                rangeEndOffset = 0;
                Fraction time = null;
                int i = 0;
                sample = ((Mp4ExtractorJni) extractor).readSample(false);
                while (sample != null) {
                    TrackState ts = tracks[streamIndexes[sample.trackIndex]];
                    // Only each track's first sample counts, and i ends the scan once every chosen
                    // track has one.
                    if (ts.firstSampleTime == null) {

                        ts.firstSampleTime = sample.decodeTime;
                        i++;
                        if (time == null)
                            time = ts.firstSampleTime;
                        else if (time.toDenominator(1000000).numerator > sample.decodeTime.toDenominator(1000000).numerator) {

                            time = sample.decodeTime;
                        }

                        if (i == this.tracks.length)
                            break;
                    }
                    sample = ((Mp4ExtractorJni) extractor).readSample(false);
                }

                // Every track shifts by the same zero, expressed in its own timescale, which keeps
                // audio and video aligned; e.g. an earliest first time of 0.5 s becomes 45000 for
                // a 90000 timescale.
                for (TrackState ts : tracks) {

                    ts.offsetTime = time.toDenominator(ts.timescale);
                }

            } else {

                // Same first-sample search as above, but read with readSample(true) from the range
                // start.
                Fraction time = null;
                sample = ((Mp4ExtractorJni) extractor).readSample(true);

                int i = 0;
                while (sample != null) {
                    TrackState ts = tracks[streamIndexes[sample.trackIndex]];
                    if (ts.firstSampleTime == null) {

                        ts.firstSampleTime = sample.decodeTime;
                        i++;
                        if (time == null)
                            time = ts.firstSampleTime;
                        else if (time.toDenominator(1000000).numerator > sample.decodeTime.toDenominator(1000000).numerator) {

                            time = sample.decodeTime;
                        }

                        if (i == this.tracks.length)
                            break;
                    }
                    sample = ((Mp4ExtractorJni) extractor).readSample(true);
                }

                for (TrackState ts : tracks) {

                    ts.offsetTime = time.toDenominator(ts.timescale);
                }


                // Jumps near the range end before looking for its byte boundary; lengths over 3 s
                // seek to start + length - 1 s, e.g. start 10 s and length 20 s seek to 29,000,000
                // µs, while shorter lengths scan from the start.
                if (this.timeRange.second.toDenominator(1000000).numerator > 3000000) {

                    ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle,
                            this.timeRange.first.toDenominator(1000000).numerator
                            + this.timeRange.second.toDenominator(1000000).numerator - 1000000, false);

                } else {

                    ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle, this.timeRange.first.toDenominator(1000000).numerator, false);
                }

                // Find the file position past which every track has left the requested range
                i = 0;
                // j is the track of the previous past-range sample and i counts changes of track
                // among those samples; the scan ends when i equals the track count, e.g. a video
                // sample then an audio sample past the end give 2.
                int j = -1;
                sample = ((Mp4ExtractorJni) extractor).readSample(false);
                while (sample != null) {

                    TrackState ts = tracks[streamIndexes[sample.trackIndex]];

                    // The end is start plus length in track units; numerators are compared
                    // directly, so decodeTime is taken to share the track timescale.
                    if (sample.decodeTime.numerator >= (ts.trackRange.first.numerator + ts.trackRange.second.numerator)) {

                        // The largest such offset minus one is kept as the last byte the muxer
                        // needs to serve.
                        rangeEndOffset = Math.max(rangeEndOffset, sample.offset - 1);

                        if (j != ts.trackIndex) {

                            i++;
                            j = ts.trackIndex;

                            if (i == this.tracks.length)
                                break;
                        }
                    }
                    sample = ((Mp4ExtractorJni) extractor).readSample(false);
                }
                ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle, this.timeRange.first.toDenominator(1000000).numerator, false);
            }
        }
        if (this.muxer == null && this.tracks.length > 0) {

            if (this.muxer == null) {

                // On the first open currentSample is null, so the extractor is placed at the range
                // start before reading the sample that fixes the muxer's start.
                if (this.currentSample == null)
                    ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle, this.timeRange.first.toDenominator(1000000).numerator, false);

                this.currentSample = ((Mp4ExtractorJni) extractor).readSample(true);
                long inPos = this.currentSample.offset;
                try {

                    String.valueOf(inPos);
                    String.valueOf(this.currentSample.size);
                    String.valueOf(this.currentSample.offset + this.currentSample.size);
                    String.valueOf(this.currentSample.trackIndex);
                    String.valueOf(this.currentSample.keyFrame);

                    this.muxer = new Mp4Muxer(this.sourceUrl);
                    this.muxer.userAgent = this.userAgent;

                    // Limits the muxer to the range's byte end when prepare found one.
                    if (rangeEndOffset > 0) {

                        this.muxer.endOffset = rangeEndOffset <= 0 ? this.muxer.totalSize : rangeEndOffset;
                    }

                    // Buffer settings for the muxer; the first request asks for 270336 bytes at
                    // the first sample's offset, and position and nextOffset start there too.
                    this.muxer.maxChunks = 10;
                    this.muxer.bufferSize = 270336L;
                    this.muxer.nextOffset = inPos;
                    this.muxer.startRequest(inPos, 270336L);
                    this.muxer.position = inPos;

                } catch (MuxerIoException e) {

                    // A failed open leaves muxer null, so the next prepare call tries again.
                    this.errorState = 1;
                    return this.tracks.length > 0;
                }
                try {

                    // Fills the queues with whatever the muxer has already buffered.
                    this.pumpSamples();
                } catch (MuxerIoException e) {

                    this.errorState = 1;
                    e.printStackTrace();
                } catch (MuxerStateException e) {

                    e.printStackTrace();
                    this.errorState = 1;
                }
            }
        }

        return this.tracks.length > 0;
    }


    /**
     * Reports a failure recorded in errorState as a plain IOException; the flag is not cleared
     * here.
     */
    @Override
    public void maybeThrowError() throws IOException {
        if (errorState > 0)
            throw new IOException();
    }


    /**
     * Moves the extractor to range start plus positionUs and points the muxer at the first sample
     * found there. While an earlier seek is pending, with no readData since, only
     * requestedPosition is updated.
     */
    @Override
    public void seekToUs(long positionUs) {

        Mp4Sample sample;
        // requestedPosition keeps the raw value; only the seek target is clamped.
        requestedPosition = positionUs;
        if (positionUs < 0)
            positionUs = 0;

        if (seekPending) {

            return;
        }
        seekPending = true;

        // Player positions are relative to the range start, e.g. a 10 s start and positionUs
        // 2,000,000 seek to 12,000,000 µs.
        long seekPositionUs = this.timeRange.first.toDenominator(1000000).numerator + positionUs;

        ((Mp4ExtractorJni) extractor).SeekNative(((Mp4ExtractorJni) extractor).extractorHandle, seekPositionUs, false);

        currentSample = null;
        // This sample becomes currentSample, so pumpSamples queues it first.
        sample = ((Mp4ExtractorJni) extractor).readSample(true);
        this.currentSample = sample;
        lastSeekTime = positionUs;

        // Queued samples belong to the old position, so each queue is emptied and each track
        // reports positionUs as a discontinuity.
        for (TrackState ts : tracks) {
            ts.discontinuityUs = positionUs;
            ts.bufferedPositionUs = lastSeekTime;
            ts.sampleQueue.clear();
            ts.endOfStream = false;
        }

        if (sample != null) {
            long time = sample.offset;
            long sampleSize= sample.size;
            new Fraction(sample.decodeTime.numerator - tracks[streamIndexes[sample.trackIndex]].offsetTime.numerator, sample.decodeTime.denominator).
                    toDenominator(1000000);

            String.valueOf(sample.offset);
            String.valueOf(sample.size);
            String.valueOf(sample.offset + sample.size);
            String.valueOf(sample.trackIndex);
            String.valueOf(sample.keyFrame);

            try {
                // The muxer is pointed at the first sample's bytes; a failure is only printed.
                muxer.seek(sample.offset);

            } catch (MuxerIoException | MuxerStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Moves samples whose bytes the muxer has already buffered into their track queues, in
     * extractor order, until nothing is buffered, the queues call for a stop, or the next sample
     * lies outside the buffer; the sample it stops on stays in currentSample. MuxerIoException
     * marks the end: no more samples, the range end reached, or a read failure.
     */
    public void pumpSamples() throws MuxerIoException, MuxerStateException {

        if (muxer == null)
            return;


        while (true) {

            long bufferedLength;
            try {
                // Nothing buffered yet: return, and retry on the next call.
                if ((bufferedLength = muxer.bufferedLength()) == 0)
                    return;
            } catch (MuxerIoException e) {
                throw new MuxerIoException();
            }

            // A track that reached its range end takes no more samples, so a stashed sample of
            // that track is dropped.
            if (currentSample != null) {
                TrackState ts = tracks[streamIndexes[currentSample.trackIndex]];
                if (ts.endOfStream)
                    currentSample = null;
            }
            Mp4Sample sample = (currentSample != null ? currentSample : ((Mp4ExtractorJni) extractor).readSample(true));

            // Extractor exhausted; callers read this as end of data.
            if (sample == null) {

                throw new MuxerIoException();
            }

            TrackState fullTrack = null;
            boolean anyQueueEmpty = false;
            for (TrackState ts : tracks) {

                // When this sample's queue is full it is marked as the full track, and it also
                // gains 10 slots if it spans less than 10 s.
                if (sample.trackIndex == ts.trackIndex && ts.sampleQueue.isFull()) {

                    // Time span covered by the queued samples
                    SampleQueue queue = ts.sampleQueue;
                    long duration;
                    if (queue.isEmpty())
                        duration = 0;
                    else if (queue.size == 1)
                        duration = queue.peek().durationUs;
                    else {
                        QueuedSample firstSample = queue.peek();
                        // Index of the newest sample, wrapped: head 25, size 7 and capacity 30
                        // give 31, wrapped to 1.
                        int last = queue.head + queue.size - 1;
                        if (last >= queue.capacity)
                            last -= queue.capacity;
                        QueuedSample lastSample = queue.samples[last];
                        // Span from the oldest start to the newest end; e.g. first at 0 and last
                        // at 9,960,000 lasting 40,000 give 10,000,000, not under 10 s, so no
                        // growth.
                        duration = lastSample.presentationTime + lastSample.durationUs - firstSample.presentationTime;
                    }
                    if (duration < 10 * 1000000) {
                        ts.sampleQueue.grow();
                    }
                    fullTrack = ts;
                }
                if (ts.sampleQueue.isEmpty())
                    anyQueueEmpty = true;
            }

            // With no queue empty every track has data, so pumping stops and keeps the sample; if
            // another queue is empty the full one grows so reading can go on until the starved
            // track gets samples.
            if (fullTrack != null) {

                if (anyQueueEmpty == false) {

                    currentSample = sample;
                    break;
                } else {
                    if (fullTrack.sampleQueue.isFull()) {

                        fullTrack.sampleQueue.grow();
                    }
                }
            }

            // A sample before the muxer position is logged, and the check below then holds it
            // back.
            if (muxer.position > sample.offset)
                Log.e("error", muxer.position + "/" + sample.offset);

            long inPos = sample.offset;

            // The whole sample must lie inside the buffered window from position to position +
            // bufferedLength, or it waits; if that window already ends at rangeEndOffset, no more
            // data will come and the range is over.
            if (inPos < muxer.position || inPos + sample.size > muxer.position + bufferedLength) {
                currentSample = sample;
                if (rangeEndOffset > 0 && muxer.position + bufferedLength == rangeEndOffset) {
                    throw new MuxerIoException();
                }
                break;
            }

            try {
                // Skips forward when bytes lie between the previous sample and this one.
                if (inPos != muxer.position)
                    muxer.seek(inPos);


                // The size must fit a Java array.
                if (sample.size < 0 || sample.size > Integer.MAX_VALUE)
                    throw new MuxerIoException();

                byte[] buffer = new byte[(int) sample.size];
                int len = muxer.read(buffer, 0, sample.size);
                // No bytes read: keep the sample and try again on a later call.
                if (len == 0) {

                    currentSample = sample;
                    return;
                }

                QueuedSample qs = new QueuedSample();
                qs.data = buffer;
                qs.sample = sample;
                qs.durationUs = sample.duration.toDenominator(1000000).numerator;

                // From here the sample is used up, whether it is queued or dropped below.
                currentSample = null;
                for (TrackState ts : tracks) {

                    if (sample.trackIndex == ts.trackIndex) {

                        // Samples decoding before the track's first sample found in prepare are
                        // dropped.
                        if (sample.decodeTime.numerator < ts.firstSampleTime.numerator) {

                            break;
                        } else {
                            // Decode time relative to the common zero, in microseconds; e.g.
                            // timescale 90000, decode 180000 and offset 45000 give 1,500,000.
                            Fraction adjTime = new Fraction(qs.sample.decodeTime.numerator - ts.offsetTime.numerator, qs.sample.decodeTime.denominator).toDenominator(1000000);

                            // bufferedPositionUs only moves forward until a seek resets it.
                            if (ts.bufferedPositionUs < adjTime.numerator)
                                ts.bufferedPositionUs = adjTime.numerator;

                            qs.adjustedTime = adjTime.numerator;

                            // Presentation time is adjusted the same way; equal decode and
                            // presentation numerators reuse the decode result.
                            if (qs.sample.decodeTime.numerator == qs.sample.presentationTime.numerator)
                                qs.presentationTime = qs.adjustedTime;
                            else
                                qs.presentationTime = new Fraction(qs.sample.presentationTime.numerator - ts.offsetTime.numerator, qs.sample.presentationTime.denominator).toDenominator(1000000).numerator;

                            // Append to the ring buffer
                            SampleQueue queue = ts.sampleQueue;
                            // The tail wraps, so head 25, size 7 and capacity 30 write slot 2; a
                            // free slot exists because a full queue either stopped the loop or was
                            // grown above.
                            int tail = (queue.head + queue.size);
                            if (tail >= queue.capacity)
                                tail -= queue.capacity;

                            queue.samples[tail] = qs;
                            queue.size++;

                            break;
                        }
                    }
                }
            } catch (MuxerIoException e) {
                // Both muxer failures reach the caller as MuxerIoException.
                throw new MuxerIoException();
            } catch (MuxerStateException e) {
                throw new MuxerIoException();
            }
        }
    }

    /**
     * Pumps more data and tells whether the track has a queued sample. After a MuxerIoException a
     * queued sample counts only if it starts within the range length; a MuxerStateException gives
     * false.
     */
    @Override
    public boolean continueBuffering(int track, long playbackPositionUs) {

        boolean ok = false;
        // Negative positions are stored as 0.
        requestedPosition = playbackPositionUs < 0 ? 0 : playbackPositionUs;

        if (tracks.length == 0) {

            return false;
        }

        try {

            pumpSamples();

        } catch (MuxerIoException e) {

            if (tracks[track].sampleQueue.isEmpty()) {
                ok = false;
            }
            else if (tracks[track].sampleQueue.peek().presentationTime > (tracks[track].trackRange.second.toDenominator(1000000).numerator)) {
                ok = false;
            }
            else
                ok = true;

            return ok;

        } catch (MuxerStateException e) {

            return false;
        }

        return !tracks[track].sampleQueue.isEmpty();
    }


    /**
     * Tears down only on the last release: the extractor is handed back and cleared, and the muxer
     * is closed; calls after the count reaches zero do nothing.
     */
    @Override
    public void release() {

        if (refCount == 0)
            return;

        if (--refCount == 0) {

            if (extractor != null) {

                ((Mp4ExtractorJni) extractor).release();
                extractor = null;
            }

            if (muxer != null) {

                muxer.close();
            }
        }
    }

    @Override
    public int getTrackCount() {

        return tracks.length;
    }

    @Override
    public void enable(int track, long positionUs) {

    }

    /**
     * Furthest decode time queued on any track, never below the player's last position; seekToUs
     * resets each track to the seek position.
     */
    @Override
    public long getBufferedPositionUs() {

        long time = requestedPosition;

        for (TrackState ts : tracks) {

            time = Math.max(time, ts.bufferedPositionUs);
        }
        return time;
    }

    /**
     * Returns a pending discontinuity once and clears it; prepare sets 0 on every chosen track, so
     * the player first gets a discontinuity at 0, and an index past the tracks gets none.
     */
    @Override
    public long readDiscontinuity(int track) {

        if (tracks.length <= track)
            return SampleSource.NO_DISCONTINUITY;

        if (tracks[track].discontinuityUs != SampleSource.NO_DISCONTINUITY) {

            long timeUs = tracks[track].discontinuityUs;
            tracks[track].discontinuityUs = SampleSource.NO_DISCONTINUITY;
            return timeUs;
        } else
            return SampleSource.NO_DISCONTINUITY;
    }

    /**
     * Returns nothing while a discontinuity is pending. Otherwise it returns end of stream, the
     * track's format once, or the oldest queued sample copied into the holder, with AVC video
     * given start codes. A sample at or past the range length ends the stream.
     */
    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder buffer) {

        int result = SampleSource.NOTHING_READ;
        requestedPosition = positionUs;

        if (tracks.length == 0) {
            return SampleSource.NOTHING_READ;
        }
        if (tracks[track].discontinuityUs != SampleSource.NO_DISCONTINUITY) {
            return SampleSource.NOTHING_READ;
        }

        // Reset before pumping so pumpSamples does not skip this track's stashed sample; it is set
        // again below when the range or the data ends.
        tracks[track].endOfStream = false;
        // a seek ends with the first read after its discontinuity, whatever that read gives
        seekPending = false;
        try {
            pumpSamples();
        } catch (MuxerIoException e) {
            // End of data with nothing queued ends this track; samples still queued are delivered
            // first.
            if (tracks[track].sampleQueue.isEmpty()) {

                tracks[track].endOfStream = true;

                return SampleSource.END_OF_STREAM;
            }
        } catch (MuxerStateException e) {
            if (tracks[track].sampleQueue.isEmpty())
                return SampleSource.NOTHING_READ;
        }

        // needsFormat starts true, so the format goes out once, before any sample of the track.
        if (tracks[track].needsFormat) {

            tracks[track].needsFormat = false;
            formatHolder.format = tracks[track].format;

            return SampleSource.FORMAT_READ;
        } else if (tracks[track].sampleQueue.isEmpty() || buffer == null) {
          
            return SampleSource.NOTHING_READ;
        } else {

                // Take the oldest sample from the ring buffer
                SampleQueue queue = tracks[track].sampleQueue;
                // Dequeues from the head: the slot is nulled and head wraps to 0 at capacity.
                queue.size--;
                QueuedSample sample = queue.samples[queue.head];
                queue.samples[queue.head] = null;
                if (++queue.head >= queue.capacity)
                    queue.head = 0;

                // Size starts as the raw sample length; the AVC path below adds the growth from
                // start codes.
                buffer.size = sample.data.length;

                buffer.ensureSpaceForWrite(sample.data.length);

                // AVC samples hold NAL units behind length prefixes whose width in bytes comes
                // from cfg.sampleCount and must be 1 to 4.
                if (track == videoStreamIndex && tracks[track].format.mimeType.equals("video/avc")) {

                    // Replace the NAL unit length prefixes with start codes
                    FrameBuffer cfg = (FrameBuffer) tracks[track].trackInfo.extra;

                    if (cfg.sampleCount < 1 || cfg.sampleCount > 4)
                        return SampleSource.NOTHING_READ;

                    byte[] nal = {0, 0, 0, 0};
                    // Prefix bytes fill the low end of nal, so it reads as a 4-byte big-endian
                    // value, e.g. width 2 and bytes 01 2C give 300; nal[0..2] stay zero between
                    // passes because the start code written below leaves them zero.
                    int offset = 4 - cfg.sampleCount;
                    long sampleOffset = 0;
                    while (cfg.sampleCount + sampleOffset < sample.data.length) {

                        int i = 0;
                        for (int j = offset; j < 4; j++)
                            nal[j] = sample.data[(int) sampleOffset + (i++)];

                        long nalSize = (((long) nal[0] & 0xffL) << 24 | ((long) nal[1] & 0xffL) << 16 |
                                ((long) nal[2] & 0xffL) << 8 | (long) nal[3] & 0xffL);
                        // a start code longer than the length field needs room beyond the sample's size
                        if (nalSize <= sample.data.length - (cfg.sampleCount + sampleOffset))
                            buffer.ensureSpaceForWrite(4 + (int) nalSize);
                        // A prefix claiming more bytes than remain, or a holder without room, ends
                        // the call with the sample already dequeued.
                        if (nalSize > sample.data.length - (cfg.sampleCount + sampleOffset)
                                || buffer.data.remaining() < 4 + nalSize)
                            return SampleSource.NOTHING_READ;
                        nal[0] = 0; nal[1] = 0; nal[2] = 0; nal[3] = 1;
                        buffer.data.put(nal, 0, 4);
                        buffer.data.put(sample.data, (int) (cfg.sampleCount +  sampleOffset), (int)nalSize);
                        sampleOffset += (nalSize + cfg.sampleCount);
                        // Each NAL's prefix becomes a 4-byte start code, so width 2 adds 2 bytes
                        // per NAL and three NALs add 6.
                        buffer.size += 4 - cfg.sampleCount;
                    }
                }
                else {

                    buffer.data.put(sample.data, 0, sample.data.length);
                }

                // Timestamp is the adjusted presentation time, relative to the common zero.
                buffer.timeUs = sample.presentationTime;
                buffer.flags = 0;

                // key frame flag
                if (track == audioStreamIndex)

                    buffer.flags |= MediaExtractor.SAMPLE_FLAG_SYNC;
                else if (sample.sample.keyFrame)

                    buffer.flags |= MediaExtractor.SAMPLE_FLAG_SYNC;

                // decode-only flag
                if ((sample.presentationTime < 0)
                        | (sample.presentationTime < lastSeekTime)) {

                    // Set for negative times and for times before the last seek target, e.g. after
                    // a seek to 5,000,000 a key frame at 4,600,000 is decoded but flagged.
                    buffer.flags |= 0x8000000;
                }

                // Reaching the range length ends the track: its queue is cleared and END_OF_STREAM
                // is returned in place of the sample just copied.
                if (sample.presentationTime >= tracks[track].trackRange.second.toDenominator(1000000).numerator) {

                    tracks[track].sampleQueue.clear();
                    tracks[track].endOfStream = true;
                    return SampleSource.END_OF_STREAM;
                }
            result = SampleSource.SAMPLE_READ;

            if (seekPending) {

                seekPending = false;
            }
            return result;
        }
    }

    @Override
    public void disable(int track) {

    }

    /**
     * Each registration adds a reference that a later release must undo; all callers share this
     * one reader.
     */
    @Override
    public SampleSource.SampleSourceReader register() {

        refCount++;
        return this;
    }


    /**
     * Growable ring buffer: head is the oldest slot, size the count, and slots from head wrap
     * modulo capacity; callers read and write samples, head and size directly.
     */
    public static class SampleQueue {

        public QueuedSample[] samples;
        public int capacity,
        head,
        size;

        public SampleQueue(int capacity) {

            this.capacity = capacity;

            samples = new QueuedSample[capacity];
            size = 0;
            head = 0;
        }

        /**
         * Adds 10 slots and unwraps the contents to start at index 0; e.g. capacity 30, head 25
         * and size 30 copy slots 25 to 29 and then 0 to 24, giving capacity 40 with head 0.
         */
        public void grow() {

            final int shiftSize = 10;
            int newCapacity = capacity + shiftSize;
            QueuedSample[] newSample = new QueuedSample[newCapacity];

            // Elements before the wrap point: the smaller of size and the slots from head to the
            // array end.
            int sampleToCopy = capacity - head > size ? size : capacity - head;
            System.arraycopy(samples, head, newSample, 0, sampleToCopy);
            if (this.head > 0) {

                System.arraycopy(samples, 0, newSample, sampleToCopy, size - sampleToCopy);
            }
            head = 0;
            capacity = newCapacity;
            samples = newSample;
        }

        public void clear() {

            Arrays.fill(samples, null);
            size = 0;
            head = 0;
        }

        /**
         * Oldest sample, or null when the queue is empty.
         */
        public QueuedSample peek() {

            return samples[head];
        }

        public boolean isEmpty() {
            return size == 0;
        }

        public boolean isFull() {
            return size >= capacity;
        }
    }

    /**
     * Per chosen track: its queue, pending discontinuity, buffered position, range, format and
     * timing offsets.
     */
    public static class TrackState {

        /**
         * Starts with 30 slots; pumpSamples grows it.
         */
        public SampleQueue sampleQueue = new SampleQueue(30);
        /**
         * discontinuityUs holds SampleSource.NO_DISCONTINUITY when none is pending; timescale is
         * the track's ticks per second.
         */
        public long discontinuityUs,
        bufferedPositionUs,
        timescale;
        public boolean endOfStream = false,
        needsFormat;
        public MediaFormat format;
        public int trackIndex;
        public FractionPair trackRange;
        /**
         * firstSampleTime is the track's first decode time found in prepare; offsetTime is the
         * common zero in this track's timescale.
         */
        public Fraction firstSampleTime, offsetTime;
        public SampleInfo trackInfo;
    }


    /**
     * Sample bytes with microsecond times relative to the common zero: presentationTime for
     * output, adjustedTime as decode time, and durationUs for queue spans.
     */
    public static class QueuedSample {

        public Mp4Sample sample;
        public long presentationTime, adjustedTime, durationUs;
        public byte[] data;
    }
}
