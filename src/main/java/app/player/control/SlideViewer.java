/*
 * Builds a full-screen video player for a slide presentation: a surface sized to the video's
 * aspect ratio, a top bar of buttons with optional captions under it, a bottom bar of playback
 * controls and a loading spinner. The constructor reads options from the AttributeList, marks
 * selected slides on the PlaybackController's segments and works out which slide to start from.
 * The viewer registers as the controller's playback listener and as the surface holder's callback,
 * so readiness, size, state and segment changes flow back into the layout and on to the
 * SlideListener. Taps toggle the bars with fades whose end listeners move the captions between
 * panels, and horizontal flings step between segments. release() detaches the bars, closes shared
 * native parsers and frees the player.
 */
package app.player.control;

import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.view.GestureDetectorCompat;

import app.media.mp4.SampleSource;
import app.subtitle.Mp4Download;
import app.subtitle.SubtitleSource;
import app.model.AttributeList;
import app.model.Container;
import app.model.EntryList;
import app.model.SortedStore;
import app.util.AppUtils;

import com.norvivel.esaacademy.R;
import com.dallania.media.format.mp4.Mp4Jni;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;

public class SlideViewer extends FrameLayout implements PlaybackController.PlaybackListener, SurfaceHolder.Callback {
    public SurfaceView surfaceView;
    /**
     * Video width over height with the pixel ratio applied; it stays 0 until the first size
     * report, and while 0 the surface keeps its default measure.
     */
    public float aspectRatio = 0f;
    public LinearLayout videoHolder;
    public FrameLayout surfaceContainer;
    /**
     * Whether the bars should be shown; each single tap flips it before the fades start.
     */
    public boolean controlsVisible;
    public PlaybackController playerController;
    public SubtitleView captionsView;
    public LinearLayout bottomPanel;
    public LinearLayout topPanel;
    /**
     * Read by the caption listeners when a fade ends to decide whether the captions view becomes
     * visible again.
     */
    public boolean captionsShown;
    /**
     * One-based slide to seek to once the controller is ready; 0 means no seek.
     */
    public int startSlide = 0;

    public ControlBar topBar;
    public VideoControlsView bottomBar;
    public ProgressBar spinner;
    /**
     * Taken from the minviewpercent option, 0 when absent; it becomes the controller's threshold
     * only when positive, and always sets the bottom bar's navigation limit.
     */
    public double minViewPercent;

    public GestureDetectorCompat gestureDetector;

    public SlideListener listener;

    /**
     * Every view is built and wired here; tagOptions supplies minviewpercent, slidenumberview,
     * autoplaynext, haveforum and the caption containers.
     */
    public SlideViewer(Context context, AttributeList tagOptions, SlideListener listener, String userAgent) {
        super(context);
        this.listener = listener;
        captionsShown = true;

        // the viewer is comprised of two parts:
        // the video surface with dynamic vertical centering, so the ratio is kept always
        // the surface container that holds the loading spinner
        surfaceContainer = new FrameLayout(context);
        videoHolder = new LinearLayout(context);
        videoHolder.setGravity(Gravity.CENTER);
        controlsVisible = true;
        surfaceView = new SurfaceView(context) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Fits the largest box of aspectRatio into the measured space: in 1000x600 with
                // ratio 1.778 the height 1000/1.778 = 562 fits; in 1000x400 with ratio 2 the
                // height 500 is too tall, so height becomes 400 and width 800.
                if (aspectRatio == 0.0f)
                    return;

                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                int expectedHeight = (int) (measuredWidth / aspectRatio);
                if (expectedHeight > measuredHeight) {
                    expectedHeight = measuredHeight;
                    measuredWidth = (int) (expectedHeight * aspectRatio);
                }

                // Measuring again with EXACTLY specs fixes the view at the fitted size, and the
                // holder's center gravity places it in the middle.
                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(expectedHeight, MeasureSpec.EXACTLY));
            }
        };
        surfaceView.getHolder().addCallback(this);

        videoHolder.addView(surfaceView);
        addView(videoHolder);

        // Invisible, yet still laid out, until onVideoSizeChanged reports the first size.
        videoHolder.setVisibility(View.INVISIBLE);

        minViewPercent = 0;
        Double minPercent = (Double) tagOptions.getAttribute("minviewpercent");
        if (minPercent != null) {
            this.minViewPercent = minPercent;
        }

        final ArrayList<Long> selectedSlides = (ArrayList<Long>)tagOptions.getAttribute("slidenumberview");
        final Boolean doAutoPlay = (Boolean)tagOptions.getAttribute("autoplaynext");
        playerController = new PlaybackController(context, tagOptions, userAgent);
        // Slide numbers are one-based; the block runs only for a non-empty list whose first entry,
        // before sorting, is positive.
        if (selectedSlides != null && selectedSlides.size() > 0 && selectedSlides.get(0).intValue() > 0) {
            Collections.sort(selectedSlides);
            int count = selectedSlides.size();
            int[] slideNumbers = new int[count];
            int index = 0;
            for (Long number : selectedSlides) {
                slideNumbers[index++] = number.intValue();
            }
            // mark the segments of the selected (1-based) slide numbers
            for (int i = 0; i < count; i++) {
                int slide = slideNumbers[i];
                // Linear search for each number: a number with no segment of that index marks
                // nothing, and a duplicate marks the same segment again.
                for (Segment segment : playerController.segments) {
                    if (segment.index == slide - 1) {
                        segment.selected = true;
                        break;
                    }
                }
            }
            // Walks the sorted numbers while they run 1, 2, 3… and starts at the first slide after
            // that run: [1,2,3,5] gives 4, while [2,3] breaks at once and gives 1.
            int nextSlide = 1;
            for (index = 0; index < count; index++) {
                if (slideNumbers[index] != nextSlide && slideNumbers[index] > 1)
                    break;
                nextSlide++;
            }
            // Only set here, so without a usable list startSlide stays 0 and onReady seeks
            // nowhere.
            startSlide = nextSlide;
        }
        if (minViewPercent > 0)
            playerController.thresholdPercent = minViewPercent;
        // Registering the viewer routes ready, state, size and segment events to the methods
        // below.
        playerController.listeners.add(this);
        if (doAutoPlay != null)
            playerController.autoPlay = doAutoPlay;
        // The surface may not exist yet; surfaceCreated hands it over again once it does.
        playerController.setSurface(surfaceView.getHolder().getSurface(), false);

        topBar = new ControlBar(getContext());
        topBar.setEvent(new ControlHandler(this));
        // Each option value is cast to Container; the first one with caption entries adds the
        // captions button and builds the captions view, and the loop stops there, so at most one
        // captions view is made.
        for (int i = 0; i < tagOptions.valueCount(); i++) {
            Container container = (Container) tagOptions.getValue(i);
            EntryList captions = container.entries;
            boolean containsEntry = captions != null && captions.entries.size() > 0;
            if (containsEntry) {
                topBar.addButton(R.string.viewer_bt_cc, 2, 2);
                captionsView = new SubtitleView(getContext());
                captionsView.setViewerPlayer(new PositionProvider(this, tagOptions));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                captionsView.setLayoutParams(params);
                break;
            }
        }

        // Ask a question / manage forum
        if (tagOptions.getAttribute("haveforum") != null &&
                (Boolean)tagOptions.getAttribute("haveforum")) {
            topBar.addButton(R.string.viewer_bt_ask_forum, 5, 2);
        }

        // about
        if (tagOptions instanceof SortedStore) {
            topBar.addButton(R.string.viewer_bt_about, 3, 2);
        }

        bottomBar = new VideoControlsView(getContext());
        bottomBar.setLimitedNavigation(minViewPercent);
        // The binding gives the bottom bar the current segment's duration and whether the player
        // is set to play.
        bottomBar.setViewerPlayer(new SlidePlayer.PlaybackBinding(playerController) {
            @Override
            public long getSegmentDuration() {
                return playerController.getSegmentDuration();
            }

            @Override
            public boolean getPlayWhenReady() {
                return playerController.player.getPlayWhenReady();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        int padding = AppUtils.dpToPxByDensity(getContext(), 10);
        topBar.setPadding(padding, padding, padding, padding);
        topBar.setLayoutParams(params);

        bottomPanel = new LinearLayout(getContext());
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        bottomPanel.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceContainer.setLayoutParams(params);
        bottomBar.scrollToCurrent();
        topPanel = new LinearLayout(getContext());
        topPanel.setOrientation(LinearLayout.VERTICAL);
        topPanel.addView(topBar);
        // The top panel reuses the top bar's top-gravity params, so the bar and any captions stack
        // downward from the top edge.
        topPanel.setLayoutParams(topBar.getLayoutParams());
        if (captionsView != null) {
            // Captions start under the top bar, matching the initially visible controls.
            topPanel.addView(captionsView);
        }
        // Later children draw above earlier ones: video, top panel, the full-size spinner
        // container, then the bottom panel on top.
        addView(topPanel);
        addView(surfaceContainer);
        bottomPanel.addView(bottomBar);
        addView(bottomPanel);

        spinner = new ProgressBar(getContext());
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        spinner.setLayoutParams(params);
        surfaceContainer.addView(spinner);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                e.toString();
                // Returning true from onDown lets the detector go on to report the flings and taps
                // of this gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Thresholds differ: a leftward fling faster than 100 px/s goes to the next
                // segment, a rightward one must pass 500 px/s to go back; at either end the fling
                // is still consumed without a seek.
                int curSegment = playerController.getCurrentSegment().index;
                if (velocityX < -100) { //<- swipe
                    if (curSegment < playerController.segments.size() - 1) {
                        playerController.seekToSegment(curSegment + 1); // go next
                    }
                    return true;
                }
                if (velocityX > 500) { //-> swipe
                    if (curSegment > 0) {
                        playerController.seekToSegment(curSegment - 1); // go prev
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                controlsVisible = !controlsVisible;
                // Running fades are cancelled first so a quick second tap starts the reverse fade
                // from the current alpha.
                topBar.animate().cancel();
                bottomBar.animate().cancel();
                if (controlsVisible) {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    // Captions stay hidden during the fade; CaptionsToTopListener shows them under
                    // the top bar when the bottom bar's fade ends.
                    if (captionsView != null)
                        captionsView.setVisibility(View.GONE);
                    topBar.animate().alpha(1.0f).setDuration(500).setListener(new ControlsShowListener(SlideViewer.this));

                    bottomBar.scrollToCurrent();
                    bottomBar.animate().alpha(1.0f).setDuration(500).setListener(new CaptionsToTopListener(SlideViewer.this));
                } else {
                    // On hide, CaptionsToBottomListener later takes the bottom bar out of layout
                    // and moves the captions into the bottom panel, and HideTopBarListener takes
                    // the top bar out.
                    if (captionsView != null)
                        captionsView.setVisibility(View.GONE);
                    topBar.animate().alpha(0.0f).setDuration(500).setListener(new HideTopBarListener(SlideViewer.this));
                    // The bottom bar's updates stop while it is hidden; showing it calls
                    // scrollToCurrent instead.
                    bottomBar.stopUpdates();
                    bottomBar.animate().alpha(0.0f).setDuration(500).setListener(new CaptionsToBottomListener(SlideViewer.this));
                }
                return true;
            }
        });
    }

    @Override
    public void onReady() {
        // startSlide is one-based while seekToSegment takes a zero-based index, so slide 4 seeks to
        // index 3.
        if (startSlide > 0)
            playerController.seekToSegment(startSlide - 1);
        // The gallery is filled only once the segments are known.
        bottomBar.setGallerySlides(playerController.segments);
    }

    @Override
    public void onError(ExoPlaybackException e) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Display aspect is width times pixel ratio over height, e.g. 720x576 with pixel ratio
        // 1.4222 gives 1024/576 = 1.78; a zero height falls back to 1 rather than dividing by
        // zero.
        this.aspectRatio = height == 0 ? 1.0f : (width * pixelWidthHeightRatio) / height;
        // Makes the surface run onMeasure again with the new ratio.
        surfaceView.requestLayout();
        // The first size report reveals the video.
        if (videoHolder.getVisibility() == View.INVISIBLE)
            videoHolder.setVisibility(View.VISIBLE);
        getResources().getDisplayMetrics();
        AppUtils.dpToPxByDensity(getContext(), 100);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Preparing and buffering show the spinner and idle, ready and ended hide it; any other
        // value leaves it as it is. The bottom bar receives every state.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_PREPARING:
                spinner.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_ENDED:
            case ExoPlayer.STATE_READY:
            case ExoPlayer.STATE_IDLE:
                spinner.setVisibility(View.GONE);
                break;
        }

        // The bottom bar receives every state.
        bottomBar.setPlayerState(playbackState);
    }

    @Override
    public void onSegmentChanged(int segment) {
        // Segment indices go to the SlideListener unchanged.
        listener.onSlideChanged(segment);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A recreated surface is handed to the controller again; playback stays paused, since this
        // only reattaches.
        if (playerController != null)
            playerController.setSurface(holder.getSurface(), false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (playerController != null) {
            // Clears the surface and pauses playback when it goes, so the player does not render
            // into a destroyed surface.
            playerController.setSurface(null, true);
            playerController.setPlayWhenReady(false);
        }
    }

    public void release() {
        // Cut the bottom bar off from the controller first, so no update, pending seek or
        // thumbnail work reaches a player being torn down.
        bottomBar.setViewerPlayer(null);
        bottomBar.stopUpdates();
        bottomBar.handler.removeMessages(3);
        ThumbnailStrip strip = bottomBar.slides;
        if (strip != null) {
            AsyncTask task = strip.loader;
            if (task != null) {
                task.cancel(true);
            }
            strip.loading = true;
        }
        bottomBar.controller = null;

        // Afterwards the controller has no listeners, sources or player, so release must be called
        // only once: a second call would dereference the null player.
        PlaybackController controller = playerController;
        // Listeners are cleared first so stopping the player reports nothing back to this viewer.
        controller.listeners.clear();
        controller.player.stop();
        ArrayList<PageLoadState> items = controller.sources;
        if (items != null && items.size() > 0) {
            for (PageLoadState item : controller.sources) {
                SampleSource source = item.dataSource;
                if (source != null) {
                    SubtitleSource mp4Source = (SubtitleSource) source;
                    Mp4Jni mp4 = mp4Source.parser;
                    // the native file is shared, close it with its last user
                    if (mp4 != null && --mp4.refCount <= 0) {
                        mp4.CloseNative(mp4.nativeHandle);
                        mp4.nativeHandle = null;
                    }
                    Mp4Download download = mp4Source.downloader;
                    if (download != null) {
                        download.release();
                    }
                    // Fields are cleared even when nothing was open, so an item never keeps a
                    // reference to a closed source, and a load still under way reaches no one.
                    mp4Source.downloader = null;
                    mp4Source.parser = null;
                    mp4Source.listener = null;
                    item.dataSource = null;
                }
            }
        }
        // The list is emptied after the loop, so the controller keeps none of the cleared items.
        controller.sources.clear();
        // The controller stops listening before the player is released, so the player's final
        // callbacks don't reach it.
        controller.player.removeListener(controller);
        // release the player; it drops its pending work
        controller.player.release();
        controller.player = null;

        if (captionsView != null)
            captionsView.handler.removeMessages(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch goes to the detector and is consumed, so taps and flings on this view never
        // reach views beneath it.
        gestureDetector.onTouchEvent(e);
        return true;
    }

    /**
     * The top bar's listener; the bar reaches the viewer through slideViewer.
     */
    public static class ControlHandler implements ControlBar.ControlListener {
        public SlideViewer slideViewer;

        public ControlHandler(SlideViewer slideViewer) {
            this.slideViewer = slideViewer;
        }

        @Override
        public void onControlClick(ControlBar bar, int id) {

        }
    }

    /**
     * The captions' position source: the viewer's playback position, and the attributes whose
     * containers hold each segment's captions.
     */
    public static class PositionProvider implements SubtitleView.PositionSource {
        public SlideViewer slideViewer;
        public AttributeList attributes;

        public PositionProvider(SlideViewer slideViewer, AttributeList attributes) {
            this.slideViewer = slideViewer;
            this.attributes = attributes;
        }

        @Override
        public long getPosition() {
            // Read on each call, so captions follow the live position; it needs the controller
            // still in place.
            return slideViewer.playerController.getPosition();
        }
    }

    /**
     * Callbacks to the viewer's owner; within this class only onSlideChanged is called, from
     * onSegmentChanged.
     */
    public interface SlideListener {
        void onClose();
        void onSlideChanged(int newSlide);
        void onRangeChanged(int newStart, int newEnd);
        void onTimeChanged(int currentTime, int duration);
    }
}
