/*
 * Overlay of playback controls: a play/pause button, a seek bar and a time label, plus a page
 * count, previous and next buttons and a thumbnail strip for multi-segment media. A handler drives
 * the updates. Message 1 calls updateControls and reposts itself every second, message 2 stops
 * updates, and message 3 performs a seek queued by the seek bar. updateControls reads everything
 * through a PlaybackBinding cast of the player. It moves the bar, highlights the current thumbnail
 * and locks forward navigation until the current segment passes the controller's watch threshold.
 */
package app.player.control;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config2.WeakHandler;
import app.player.control.SlidePlayer.PlaybackBinding;
import rational.Fraction;

import com.google.android.exoplayer.ExoPlayer;

import java.util.List;

public class VideoControlsView extends FrameLayout {
    public LinearLayout rootLayout;
    public LinearLayout controlBar;
    public ImageButton playButton;
    /**
     * Read only through casts to PlaybackBinding, so whatever is set here must be one; it is null
     * until setViewerPlayer is called.
     */
    public ViewerPlayer controller;
    public ThumbnailStrip slides;
    public SeekBar seekBar;
    public TextView timeText;
    public TextView pageText;
    public ObjectAnimator progressAnimator;
    /**
     * True while the user drags or while a drag's seek is still queued; updateControls then leaves
     * the bar alone.
     */
    public boolean seeking;
    public Button prevButton;
    public Button nextButton;
    /**
     * Above 0.1, updateControls redraws the thumbnail strip in its dimmed states on every tick.
     */
    public double limit = 0.0;

    public interface ViewerPlayer {
        long getSegmentDuration();

        boolean getPlayWhenReady();
    }

    public VideoControlsView(Context ctx) {
        super(ctx);
        // Runs the refresh loop and the queued seeks. Within this class, message 1 is first posted
        // by scrollToCurrent or by releasing the seek bar.
        handler = new ControlsHandler(this);
        LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setBackgroundColor(Color.argb(175, 0, 0, 0));

        rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(fullWidthParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setVerticalGravity(Gravity.BOTTOM);

        controlBar = new LinearLayout(getContext());
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setLayoutParams(fullWidthParams);

        playButton = new ImageButton(getContext());
        playButton.setOnClickListener(new PlayPauseClickListener(this));
        // controller is still null during construction, so the icon always starts as play until
        // updateControls corrects it.
        playButton.setImageResource(this.controller != null && ((PlaybackBinding) this.controller).isPlaying()
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);

        seekBar = new SeekBar(getContext());
        // Animates the bar's progress linearly over one second, matching the one-second refresh
        // tick, so the bar moves smoothly between ticks.
        progressAnimator = ObjectAnimator.ofInt(seekBar, "progress", 0);
        progressAnimator.setDuration(1000L);
        progressAnimator.setInterpolator(new LinearInterpolator());

        playButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams playButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        playButton.setLayoutParams(playButtonParams);
        controlBar.addView(playButton);
        controlBar.addView(seekBar);

        timeText = new TextView(getContext());
        timeText.setText("00:00");
        timeText.setTextSize(12.0f);
        timeText.setTextColor(Color.WHITE);

        pageText = new TextView(getContext());
        pageText.setText("0/0");
        pageText.setTextSize(12.0f);
        pageText.setTextColor(Color.WHITE);

        controlBar.addView(timeText);

        // The page text and both navigation buttons are built here but only added to the bar by
        // setGallerySlides.
        prevButton = new Button(getContext());
        prevButton.setOnClickListener(new PreviousClickListener(this));
        LinearLayout.LayoutParams navButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        prevButton.setLayoutParams(navButtonParams);
        prevButton.setText("\u276E");
        prevButton.setTextSize(30.0f);
        prevButton.setTextColor(Color.WHITE);
        prevButton.setGravity(Gravity.TOP);
        prevButton.setBackgroundColor(Color.TRANSPARENT);
        nextButton = new Button(getContext());
        nextButton.setLayoutParams(navButtonParams);
        nextButton.setText("\u276F");
        nextButton.setTextColor(Color.WHITE);
        nextButton.setTextSize(30.0f);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setBackgroundColor(Color.TRANSPARENT);
        nextButton.setOnClickListener(new NextClickListener(this));

        controlBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Progress is counted in thousandths of the duration, so 1000 is the end.
        seekBar.setMax(1000);
        // Weight 10 against the buttons' weight 1 gives the bar most of the row.
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10.0f);
        seekBar.setLayoutParams(seekBarParams);
        seekBar.setOnSeekBarChangeListener(seekListener);
        rootLayout.addView(controlBar);
        addView(rootLayout);

    }

    public void setGallerySlides(List<Segment> segments) {
        // With more than one segment, it creates the strip once above the control bar and appends
        // the page text and navigation after the time label. With one segment or none, those three
        // are removed again. A strip, once made, stays and receives every later list.
        if (segments.size() > 1) {
            if (slides==null) {
                slides = new ThumbnailStrip(this.getContext());
                slides.setEvent(new SlideSelectHandler(this));
                rootLayout.addView(slides, 0);
            }
            // A parent on prevButton stands for all three being attached, since they are added and
            // removed together.
            if (prevButton.getParent() == null) {
                controlBar.addView(pageText);
                controlBar.addView(prevButton);
                controlBar.addView(nextButton);
            }
        } else if (prevButton.getParent() != null) {
            controlBar.removeView(pageText);
            controlBar.removeView(prevButton);
            controlBar.removeView(nextButton);
        }
        if (slides!=null)
            slides.setSlideList(segments);
    }

    public void stopUpdates() {
        // Ends the refresh loop and any running bar animation; a queued seek (message 3) still
        // runs.
        progressAnimator.cancel();
        handler.removeMessages(1);
    }

    public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int value, boolean changedByUser) {
            if (!changedByUser) return;

            // Each user change replaces the pending seek, so a seek runs only 500 ms after the
            // last change; a drag through 200, 210, 220 seeks once, to 220.
            handler.removeMessages(3);
            Message msg = handler.obtainMessage(3, Integer.valueOf(value));
            handler.sendMessageDelayed(msg, 500);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // While seeking, updateControls leaves the bar alone so it is not pulled back
            // mid-drag. Message 3 clears the flag, or the release when no seek is pending.
            seeking = true;
            handler.removeMessages(1);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Stays true while a seek is queued, so the refresh restarted here does not snap the
            // bar back before the seek lands.
            seeking = handler.hasMessages(3);
            handler.sendEmptyMessage(1);
        }
    };

    public void setLimitedNavigation(double limit) {
        this.limit = limit;
    }

    public void setViewerPlayer(ViewerPlayer player) {
        this.controller =  player;
    }

    public void setPlayerState(int state) {
        // Only the ready state keeps the progress animation running.
        if (state != ExoPlayer.STATE_READY)
            progressAnimator.cancel();
    }

    public void scrollToCurrent() {
        // One refresh loop at a time: a pending tick is replaced, not doubled.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
        if (slides != null) {
            for (ThumbnailStrip.ThumbnailView view : slides.thumbs) {
                // Matches on the thumbnail's segment index, not its position in the strip.
                if (view.slideInfo.index == slides.selectedIndex) {
                    HorizontalScrollView hView = slides.scroller;
                    // Centers the selected thumbnail: x 600, strip width 800 and thumb width 100
                    // give 600 - 400 + 50 = 250.
                    hView.scrollTo((int)view.getX() - slides.getWidth() / 2+view.getWidth() / 2,0);
                    break;
                }
            }
        }
    }

    public Handler handler;

    public static class ControlsHandler extends WeakHandler<VideoControlsView> {
        public ControlsHandler(VideoControlsView source) {
            super(source);
        }

        public void handleMessage(Message msg) {
            VideoControlsView view = ref.get();
            // A cleared reference drops the message.
            if (view == null) return;

            switch (msg.what) {
                case 1:
                    VideoControlsView.updateControls(view);
                    // schedule the next update
                    sendMessageDelayed(obtainMessage(1), 1000);
                    break;
                case 2:
                    view.stopUpdates();
                    break;
                case 3:
                    view.seeking = false;
                    Integer progress = (Integer) msg.obj;
                    long duration = ((PlaybackBinding) view.controller).getDuration();
                    // Progress is per mille of the duration: value 250 with a duration of 80000 ms
                    // targets 20000 ms. getSegmentTime turns that, with the current segment index,
                    // into a fraction, which is read back in thousandths as the player position.
                    long targetMs = (duration * progress) / 1000;

                    PlaybackController playbackController = ((PlaybackBinding) view.controller).owner.controller;
                    ExoPlayer player = playbackController.player;
                    Fraction targetFrac = playbackController.getSegmentTime((int)targetMs, playbackController.currentIndex);

                    long positionMs = targetFrac.toDenominator(1000L).numerator;
                    player.seekTo(positionMs);
                    VideoControlsView.updateControls(view);
                    break;
            }
        }
    }

    public static int updateControls(VideoControlsView view) {
        // Needs a positive duration, which also guards the divisions below. During a drag it only
        // stops the animation and refreshes the play icon.
        if (((PlaybackBinding)view.controller).getDuration() > 0L && !view.seeking) {
            long position = ((PlaybackBinding)view.controller).owner.controller.getPosition();
            long duration = ((PlaybackBinding)view.controller).getDuration();
            // Position 30000 and duration 120000 give 250 now and 258 one second on, and the
            // animator runs between them.
            int curProgress = (int)(position * 1000L / duration);
            int nextProgress = (int)((position + 1000L) * 1000L / duration);

            view.progressAnimator.cancel();
            PlaybackBinding binding = (PlaybackBinding)view.controller;
            int playerState = binding.owner.controller.player.getPlaybackState();
            // While buffering or paused the bar jumps; otherwise it animates toward one second
            // ahead.
            if (playerState == ExoPlayer.STATE_BUFFERING || !binding.isPlaying()) {
                view.seekBar.setProgress(curProgress);
            } else {
                view.progressAnimator.setIntValues(new int[]{curProgress, nextProgress});
                view.progressAnimator.start();
            }

            if (view.slides != null) {
                int segmentIndex = ((PlaybackBinding)view.controller).owner.controller.getCurrentSegment().index;
                boolean dimSlide = view.limit > 0.1;
                // The strip is redrawn when the segment changes, and on every tick while dimming.
                if ((segmentIndex != view.slides.selectedIndex) || dimSlide) {
                    view.slides.selectedIndex = segmentIndex;
                    boolean lastSelected = false;
                    for (ThumbnailStrip.ThumbnailView slide : view.slides.thumbs) {
                        // Codes: 3 for the current segment and 1 for a selected slide. When
                        // dimming, 2 goes to the slide after a selected one and 4 to the rest;
                        // without dimming the rest get 5.
                        slide.setState(slide.slideInfo.index == segmentIndex ? 3 : (slide.slideInfo.selected ? 1 : (lastSelected && dimSlide ? 2 : dimSlide ? 4 : 5)));
                        // Carries the previous thumbnail's selected flag forward, which decides
                        // code 2.
                        lastSelected = slide.slideInfo.selected;
                    }
                }
            }
            // Shows the one-based position and the segment count, so index 0 of 4 reads " 1/4".
            view.pageText.setText(String.format(" %1$d/%2$d", (((PlaybackBinding)view.controller).owner.controller.currentIndex + 1), ((PlaybackBinding)view.controller).owner.controller.segments.size()));

            // The label shows the total duration, not the position: 125000 ms gives 125 s, that is
            // 2 minutes and 5 seconds, shown as "02:05".
            long totalSeconds = ((PlaybackBinding)view.controller).getDuration() / 1000L;
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds - (60L * minutes);
            view.timeText.setText(String.format("%1$02d:%2$02d", minutes, seconds));

            // seeking forward stays locked until the current segment has been watched past the required percentage
            boolean enabled = true;
            PlaybackController playbackController = ((PlaybackBinding)view.controller).owner.controller;
            // A zero threshold leaves navigation enabled; an unprepared controller or a missing
            // current segment disables it.
            if (playbackController.prepared) {
                if (playbackController.thresholdPercent != 0.0) {
                    Segment segment = playbackController.getCurrentSegment();
                    if (segment != null) {
                        if (!segment.selected) {
                            double watched = playbackController.getPosition();
                            double length = playbackController.getSegmentDuration();
                            // 45 watched of 90 is 50 percent, past a threshold of 40, so the
                            // segment is marked selected and stays unlocked on later ticks.
                            if (watched * 100.0 / length > playbackController.thresholdPercent && !segment.selected) {
                                segment.selected = true;
                            }
                            enabled = segment.selected;
                        }
                    } else {
                        enabled = false;
                    }
                }
            } else {
                enabled = false;
            }
            ScaleDrawable scale = (ScaleDrawable)((LayerDrawable)view.seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            // A locked bar is tinted red instead of bright blue.
            scale.setColorFilter(enabled ? view.getResources().getColor(android.R.color.holo_blue_bright) : Color.RED, PorterDuff.Mode.SRC_IN);
            view.seekBar.setEnabled(enabled);
            // Only next is locked; previous stays usable.
            view.nextButton.setEnabled(enabled);
        } else {
            view.progressAnimator.cancel();
        }
        boolean isPlaying = ((PlaybackBinding)view.controller).isPlaying();
        // Runs on every call, even without a duration, so the icon tracks the play state.
        view.playButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        return 0;
    }
}
