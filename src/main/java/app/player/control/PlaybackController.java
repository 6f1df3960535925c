/*
 * Builds and drives an ExoPlayer over a list of segments, each cut from a media source. The
 * constructor turns each child of the attribute list into a Segment and shares one PageLoadState
 * among segments that point to the same URI. It then calls startLoading, which starts one load per
 * source. startLoading takes its second branch only when loadedCount equals sources.size() and
 * prepared is still false. That branch lays the segments out end to end on one timeline, adds them
 * as chunks to the loader, and prepares video and audio renderers. Afterwards ControllerHandler
 * tracks chunk changes from the loader. isSegmentLoaded gates seeking on how much of the previous
 * segment has been watched.
 */
package app.player.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import app.config2.WeakHandler;
import app.media.mp4.ChunkedSampleStream;
import app.media.mp4.Mp4SampleSource;
import app.media.mp4.SampleOutput;
import app.model.AttributeList;
import app.model.Container;
import app.model.Group;
import app.model.MediaGroup;
import app.model.MediaItem;
import app.model.TypedList;
import app.subtitle.SubtitleSource;
import rational.Fraction;
import rational.FractionPair;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;

import com.dallania.media.format.mp4.Mp4ExtractorJni;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PlaybackController implements ExoPlayer.Listener {
    public ArrayList<Segment> segments;
    public int currentIndex = 0, loadedCount, defaultLevel;
    /**
     * Percentage of the previous segment that must be played before the next one can be reached.
     * The value 0 turns the gating off.
     */
    public double thresholdPercent = 0;

    /**
     * Returns false until the player is prepared and true whenever the threshold is 0. Otherwise
     * the result depends on the segment's predecessor in the list, and the first segment is always
     * reachable. If the predecessor is the segment now playing, this call may mark it selected as
     * a side effect. For example, with a threshold of 80, a duration of 10000 and a position of
     * 8500, the watched share is 85, so the predecessor becomes selected.
     */
    public boolean isSegmentLoaded(Segment segment) {
        if (!prepared)
            return false;
        if(thresholdPercent == 0)
            return true;
        if (segment == null)
            return false;
        int prevSegmentIndex = segments.indexOf(segment) - 1;
        if(prevSegmentIndex < 0)
            return true;
        Segment prevSegment = segments.get(prevSegmentIndex);
        if (prevSegmentIndex == currentIndex) {
            double position = getPosition(), duration = getSegmentDuration();
            if (position * 100 / duration > thresholdPercent)
                prevSegment.selected = true;
        }
        return prevSegment.selected;
    }

    /**
     * Converts the player's absolute position in milliseconds into a position inside the current
     * segment by subtracting that segment's start. For example, if the player is at 12500 and the
     * segment starts at 10000, the result is 2500.
     */
    public long getPosition() {
        long position = player.getCurrentPosition();
        return new Fraction(position - segments.get(currentIndex).endRange.first.toDenominator(1000).numerator, 1000)
                .toDenominator(1000).numerator;
    }

    /**
     * The inverse of getPosition for any segment. It adds the segment's start in thousandths to a
     * position inside that segment and returns the sum over 1000.
     */
    public final Fraction getSegmentTime(long position, int index) {
        return new Fraction(position + segments.get(index).endRange.first.toDenominator(1000).numerator, 1000);
    }

    /**
     * The length half of endRange, which startLoading sets from the source range's length.
     */
    public long getSegmentDuration() {
        Segment segment = segments.get(currentIndex);
        FractionPair range = segment.endRange;
        return range.second.toDenominator(1000).numerator;
    }

    /**
     * segmentIndex is matched against Segment.index, the child position, not the list position.
     * The list can have gaps after segments are filtered, so the first segment with an index equal
     * or higher is chosen. The seek is refused when nothing matches, when the player is not
     * prepared, or when isSegmentLoaded blocks the target.
     */
    public boolean seekToSegment(int segmentIndex) {
        if (prepared) {
            Segment target = null;
            int index = -1;
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).index >= segmentIndex) {
                    index = i;
                    target = segments.get(i);
                    break;
                }
            }

            if (index == -1) {
                return false;
            }
            if (index >= segments.size() || index < 0) {
                return false;
            }

            if (!isSegmentLoaded(target))//Target segment is not selected
                return false;


            Fraction start = getSegmentTime(0, index);
            // getSegmentTime(0, index) gives the segment's start on the combined timeline. Its
            // numerator is used as the millisecond position to seek to.
            player.seekTo(start.numerator);
            currentIndex = index;
            if (thresholdPercent == 0)
                target.selected = true;
            return true;
        }
        return false;
    }

    // Starts loading the sources; once all are loaded, builds the sample sources and renderers and prepares the player
    public final void startLoading() {
        // The first branch runs while some sources are still loading, and also on any call after
        // the player has been prepared. In that case, sources already marked as loading are
        // skipped.
        if (loadedCount != sources.size() || prepared == true) {
            for (Segment segment : segments) {
                PageLoadState src = segment.source;
                // Several segments can share one source. The loading flag makes sure each source
                // is loaded only once.
                if (src.loading)
                    continue;
                PageLoadState.PlaybackOwner owner = new PlaybackOwnerImpl(this);
                String userAgent = this.userAgent;
                if (!src.loading) {
                    src.owner = owner;
                    try {
                        URL url = src.mediaItem.uri.toURL();
                        SubtitleSource pageLoader = (SubtitleSource) src.dataSource;
                        pageLoader.listener = new PageLoadCompleteListener(src);
                        // The page loader is expected to report completion through
                        // PageLoadCompleteListener, which is given the source it belongs to.
                        pageLoader.load(url, userAgent);
                    } catch (MalformedURLException ex) {
                        // Counted as a failed load, so the player is prepared without it.
                        src.finished = true;
                        ++loadedCount;
                    }
                    src.loading = true;
                }
            }
        } else {
            // Set before any other work, so a later call to startLoading cannot prepare the player
            // a second time.
            prepared = true;
            if (player != null) {
                ArrayList<Segment> filteredSegments = new ArrayList<Segment>();

                for (Segment seg : segments) {
                    // Segments whose source is marked finished, such as one whose URL failed to
                    // parse, are left out of the timeline.
                    if (seg.source.finished == false)
                        filteredSegments.add(seg);
                }

                segments = filteredSegments;

                Fraction segmentStart = null;
                int count = segments.size();
                Segment seg;
                for (int i = 0; i < count; i++) {
                    seg = segments.get(i);
                    Fraction length = seg.startRange.second;
                    // The first segment starts at 0, using the denominator of its own length. Each
                    // next start is the previous start plus the previous length. For example,
                    // lengths of 10 and 5 seconds give endRange values (0, 10) and (10, 5).
                    if (segmentStart == null)
                        segmentStart = new Fraction(0, length.denominator);
                    seg.endRange = new FractionPair(segmentStart, length);
                    segmentStart = segmentStart.add(length);
                    PageLoadState src = seg.source;
                    // The extractor is only needed to build the sample source. It is released
                    // right after the chunk has been added.
                    SampleOutput extractor = src.createExtractor();
                    if (extractor != null) {
                        Mp4SampleSource sampleSource;
                        try {
                            sampleSource = new Mp4SampleSource(extractor, context, seg.startRange,
                                    seg.source.mediaItem.uri.toURL(), userAgent);
                            loader.addChunk(sampleSource, seg.startRange, seg.endRange);
                        } catch (MalformedURLException e) {

                        }
                        ((Mp4ExtractorJni) extractor).release();
                    }

                    // With more than one segment, the first segment is marked selected if the
                    // second is already reachable. This happens, for example, when
                    // thresholdPercent is 0.
                    if (segments.size() > 1 && isSegmentLoaded(segments.get(1))) {
                        segments.get(0).selected = true;
                    }
                }
                MediaCodecSelector codecSelector = MediaCodecSelector.DEFAULT;
                int videoScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
                ViewerCallbackAdapter callbackAdapter = new ViewerCallbackAdapter(this);
                int allowedJoiningTimeMs = 5000;
                // The loader, which holds every chunk, is the sample source. Video is scaled to
                // fit, joining may take up to 5000 ms, and 50 is the dropped-frame count that
                // triggers a report to callbackAdapter.
                videoRenderer = new MediaCodecVideoTrackRenderer(context, loader, codecSelector,
                        videoScalingMode, allowedJoiningTimeMs,
                        handler, callbackAdapter, 50);

                if (player != null) {
                    // Audio capabilities from the sticky HDMI audio plug broadcast
                    Intent intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
                    AudioCapabilities capabilities;
                    if (intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 0) {
                        capabilities = new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
                    } else {
                        capabilities = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
                    }
                    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(loader, codecSelector, null, true, handler, null,
                            capabilities, AudioManager.STREAM_MUSIC);
                    // The stored surface is sent before prepare, so video can render once
                    // setSurface has been called earlier.
                    player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                    // Prepares the player with the video and audio renderers
                    TrackRenderer[] exoPlayerRenderers = {videoRenderer, audioRenderer};
                    player.prepare(exoPlayerRenderers);
                }
                player.setPlayWhenReady(true);
                // The controller subscribes to player events only here, so state and error
                // callbacks start after prepare.
                player.addListener(this);

                for (PlaybackListener listener : listeners) {
                    listener.onReady();
                }
            }
        }
    }

    public Context context;
    public ChunkedSampleStream loader;
    public Handler handler;
    public ExoPlayer player;
    public ArrayList<PlaybackListener> listeners;
    public String userAgent;
    public Surface surface;
    public ArrayList<PageLoadState> sources;
    public boolean prepared, autoPlay;

    /**
     * The surface is sent only if the video renderer exists. When blocking, the call waits until
     * the message is handled.
     */
    public void setSurface(Surface surface, boolean blocking) {
        this.surface = surface;
        if (videoRenderer != null) {
            if (!blocking)
                player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            else
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }


    public MediaCodecVideoTrackRenderer videoRenderer;

    public Segment getCurrentSegment() {
        return segments.get(currentIndex);
    }

    public static class ControllerHandler extends WeakHandler<PlaybackController> {
        public ControllerHandler(PlaybackController ref) {
            super(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlaybackController instance = ref.get();

            if (instance == null)
                return;

            // Message 99 counts only when it comes from this controller's own loader. arg1 carries
            // the index of the chunk now playing.
            if (msg.what == 99) {
                if (msg.obj == instance.loader) {
                    int chunkIndex = msg.arg1;
                    if (!instance.autoPlay) {
                        instance.setPlayWhenReady(false);
                    }
                    // The segment being left is marked selected before currentIndex moves on, but
                    // only when the threshold is 0.
                    if (instance.currentIndex >= 0) {

                        Segment segment = instance.segments.get(instance.currentIndex);
                        if (instance.thresholdPercent == 0 && segment != null) {
                            segment.selected = true;
                        }
                    }

                    if (chunkIndex >= 0 && chunkIndex < instance.segments.size()) {
                        instance.currentIndex = chunkIndex;
                        Segment data = instance.segments.get(chunkIndex);
                        if (data != null) {
                            for (PlaybackListener listener : instance.listeners) {
                                // Listeners receive the segment's child index, not its position in
                                // the list.
                                listener.onSegmentChanged(data.index);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setPlayWhenReady(boolean shouldReady) {
        player.setPlayWhenReady(shouldReady);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (PlaybackListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (PlaybackListener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }



    public interface PlaybackListener {
        void onSegmentChanged(int index);

        void onError(ExoPlaybackException error);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onReady();

        void onStateChanged(boolean playWhenReady, int playbackState);
    }


    public static class PlaybackOwnerImpl implements PageLoadState.PlaybackOwner {
        public PlaybackController controller;

        public PlaybackOwnerImpl(PlaybackController controller) {
            this.controller = controller;
        }
    }

    public PlaybackController(Context context, AttributeList childList, String userAgent) {
        this.context = context;
        ControllerHandler handler;
        // The player is created for two renderers, matching the video and audio renderers prepared
        // later. The two numbers are the minimum buffer and rebuffer durations in milliseconds.
        player = ExoPlayer.Factory.newInstance(2, 2500, 5000);
        sources = new ArrayList<PageLoadState>();
        prepared = false;
        autoPlay = true;
        this.userAgent = userAgent;
        if (childList instanceof TypedList) {
            defaultLevel = ((TypedList) childList).level;
        }
        // The handler must exist before the loader, because the loader is built with it and sends
        // its chunk messages to it.
        this.handler = (handler = new ControllerHandler(this));
        loader = new ChunkedSampleStream(handler);
        loadedCount = 0;
        // Segments and listeners are created before startLoading runs at the end of the
        // constructor, since it iterates over them.
        segments = new ArrayList<>();

        listeners = new ArrayList<>();
        MediaItem data;
        PageLoadState src;
        for (int j = 0, size = childList.valueCount(); j < size; j++) {
            data = null;
            // The MediaGroup's media is the fallback; the child's first VIDEO item overrides it.
            // One of them must supply data.
            if (childList instanceof MediaGroup)
                data = ((MediaGroup) childList).media;
            Container list = (Container) childList.getValue(j);
            if (list.children.size() > 0) {
                MediaItem item = list.findItem(MediaItem.MediaType.VIDEO);
                if (item != null) {
                    data = item;
                }
            }

            // Sources are shared by URI. A child whose media URI matches an existing segment's URI
            // reuses that segment's PageLoadState instead of adding a new one to sources.
            PageLoadState found = null;
            for (Segment seg : segments) {
                if (data.uri.compareTo(seg.source.mediaItem.uri) == 0) {
                    found = seg.source;
                    break;
                }
            }

            if (found != null) {
                src = found;
            } else {
                src = new PageLoadState(data, this.context);
                sources.add(src);
            }
            Segment segment = new Segment(src, j);
            segment.image = list.findItem(MediaItem.MediaType.IMAGE);
            // A Group child gives its moduleId, and any other child gets defaultLevel, which is
            // read from a TypedList and is otherwise 0.
            segment.bitrate = list instanceof Group ? ((Group) list).moduleId : defaultLevel;
            // startRange is the item's own range within its source. startLoading later builds
            // endRange from the length part of this range.
            segment.startRange = data.range;
            // endIndex is inclusive: a Group's slideNumber minus 1, otherwise the child's own position.
            if (list instanceof Group)
                segment.endIndex = ((Group) list).slideNumber - 1;
            else
                segment.endIndex = j;
            segments.add(segment);
        }
        startLoading();
    }


}
