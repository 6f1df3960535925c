// Stand-in for ExoPlayer r1's ExoPlayerImpl (com.google.android.exoplayer), which is not served.
// A plain player on the main looper: every 10 ms its clock moves on by the time passed while it
// is ready and playing, its renderers read the samples due (TrackRenderer), and its position is
// the time of the samples read. States: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer, Runnable {
    /**
     * Ticks, messages and listener calls all run on the main looper, where ExoPlayer r1 renders on
     * a playback thread of its own.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long clockUs;
    private long lastTickMs;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        clockUs = 0;
        setState(STATE_PREPARING);
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            // onPlayWhenReadyCommitted is never called here, unlike ExoPlayer r1, which calls it
            // once its playback thread has applied the change.
            for (Listener listener : listeners)
                listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        clockUs = positionMs * 1000;
        if (state == STATE_PREPARING || state == STATE_IDLE)
            return;
        for (TrackRenderer renderer : renderers) {
            renderer.source.seekToUs(clockUs);
            renderer.seekTo(clockUs);
        }
        if (state == STATE_ENDED || state == STATE_READY)
            setState(STATE_BUFFERING);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(this);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        for (TrackRenderer renderer : renderers)
            renderer.release();
        renderers = new TrackRenderer[0];
        listeners.clear();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            // The message is handled at once on the caller's thread, so sendMessage and
            // blockingSendMessage behave alike, where ExoPlayer r1 queues sendMessage for its
            // playback thread; a failure stops the player and reaches listeners as an error.
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public long getCurrentPosition() {
        long positionUs = -1;
        for (TrackRenderer renderer : renderers) {
            if (!renderer.ended && (positionUs < 0 || renderer.positionUs < positionUs))
                positionUs = renderer.positionUs;
        }
        return (positionUs < 0 ? clockUs : positionUs) / 1000;
    }

    @Override
    public void run() {
        long nowMs = SystemClock.elapsedRealtime();
        try {
            if (state == STATE_PREPARING) {
                boolean prepared = true;
                for (TrackRenderer renderer : renderers)
                    prepared &= renderer.prepare(clockUs);
                if (prepared)
                    setState(STATE_BUFFERING);
            } else {
                if (state == STATE_READY && playWhenReady)
                    clockUs += (nowMs - lastTickMs) * 1000;
                boolean ready = true, ended = true;
                for (TrackRenderer renderer : renderers) {
                    renderer.source.maybeThrowError();
                    ready &= renderer.render(clockUs);
                    ended &= renderer.ended;
                }
                setState(ended ? STATE_ENDED : ready ? STATE_READY : STATE_BUFFERING);
            }
        } catch (Exception e) {
            onError(new ExoPlaybackException(e));
            return;
        }
        lastTickMs = nowMs;
        handler.postDelayed(this, 10);
    }

    private void onError(ExoPlaybackException e) {
        handler.removeCallbacks(this);
        setState(STATE_IDLE);
        for (Listener listener : listeners)
            listener.onPlayerError(e);
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            for (Listener listener : listeners)
                listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
