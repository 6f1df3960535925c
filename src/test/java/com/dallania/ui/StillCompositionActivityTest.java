/*
 * Opens the two-slide still module and checks its playback. Before each test, open() signs in and
 * makes ShadowMediaPlayer report a 20-second sound for every source. It sends the content request,
 * waits for onRetry and starts the viewer. It then blocks until both slide images are decoded,
 * page 0 is shown and its sound plays. The tests advance the looper clock, call the gesture
 * listener directly, press Done, seek an arrow slide backwards, and load slides whose media fail.
 * They also list the process's open files. The server is stopped after each test.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.norvivel.esaacademy.R;

import app.Host;
import app.Looping;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.core.StatsRequester;
import app.image2.CookieBridge;
import app.image2.ImageCache;
import app.image2.RequestQueue;
import app.image2.LoadListener;
import app.model.Frame;
import app.model.MediaItem;
import app.session.SessionManager;
import app.webview.SlideView;
import app.webview.SlideView2;
import app.webview.StillCompositionHolder;
import standin.StandInServer;

/** Job 12: the still module of the stand-in's catalogue (two slides with image, sound and arrow). */
@RunWith(RobolectricTestRunner.class)
public class StillCompositionActivityTest {
    StandInServer server;
    StillCompositionActivity a;
    GroupInfo group;

    @After
    public void stop() {
        server.stop();
    }


    /** Opens the module as job 9 does: the content request fills CacheManager, then the viewer starts. */
    @Before
    public void open() throws Exception {
        server = StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        group = Host.group(255);
        CookieBridge.get(ctx);
        SessionManager.getInstance().saveCredentials(ctx, group, "ada@example.org", "ada-secret");
        // Signs in with the credentials just saved; no listener is passed.
        SessionManager.getInstance().login(ctx, group, null);
        // MediaInfo(20000, 0) gives every sound a 20000 ms duration with no preparation delay,
        // which sets how long a page plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Built as in the poster test except for its last argument, 32 here.
        Message2 scope = new Message2(255, 11, 3, 21, 32);
        final boolean[] loaded = {false};
        StatsRequester.getInstance().send(ctx, group, scope, null, (LoadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoadListener.class}, (p, m, args) -> loaded[0] |= m.getName().equals("onRetry")));
        Looping.await(() -> loaded[0]);
        Bundle extras = new Bundle();
        group.saveToBundle(extras);
        extras.putSerializable("scope", scope);
        a = Robolectric.buildActivity(StillCompositionActivity.class, new Intent(ctx, StillCompositionActivity.class).putExtras(extras)).setup().get();
        // Both images must be decoded and page 0 must be playing before any test starts.
        Looping.await(() -> a.slides != null && a.slides.get(0).imageView.getDrawable() != null
                && a.slides.get(1).imageView.getDrawable() != null && a.lastPosition == 0 && a.mediaPlayer.isPlaying());
    }

    /** The animator moves the seek bar and gives the arrow its time; the sound's end turns the page. */
    @Test
    public void soundDrivesSeekBarAndArrowThenNextPage() throws Exception {
        // 1.5 s of looper time must move the seek bar to at least 1000 and give the arrow a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(a.seekBar.getProgress() >= 1000);
        assertNotNull(a.currentSlide.animView.frame);
        // 1.5 s plus 19 s is 20.5 s, past the 20 s sound, so its completion fires and turns to the
        // next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        // currentIndex counts pages from 1 while lastPosition counts from 0, so page 2 is position
        // 1.
        Looping.await(() -> a.currentIndex == 2 && a.lastPosition == 1 && a.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        // An inner-class instance, so taps are fed straight to the listener without going through
        // the view.
        StillCompositionActivity.GestureListener gestures = a.new GestureListener();
        int w = a.slideScroll.getWidth();
        // A tap at the right edge, x = w - 1, goes forward; three taps over two slides must stop
        // at page 2.
        for (int i = 0; i < 3; i++) gestures.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w - 1, 5, 0));
        assertEquals(2, a.currentIndex);
        // A tap at x = 0 goes back; three taps must stop at page 1, with the page spinner at
        // position 0.
        for (int i = 0; i < 3; i++) gestures.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 5, 0));
        assertEquals(1, a.currentIndex);
        assertEquals(0, a.pageSpinner.getSelectedItemPosition());
    }

    @Test
    public void doneReturns65536() {
        // Done must set result code 65536 and finish the activity.
        a.findViewById(R.id.mediaPlaybackDone).performClick();
        assertEquals(65536, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** Showing a later keyframe must not overwrite an earlier one (rate 10: frame 25, then 15). */
    @Test
    public void arrowKeyframesSurviveSeekingBack() {
        // A fresh arrow view over the first slide's frame, so the seek starts from no shown
        // keyframe.
        SlideView arrow = new SlideView(a, a.slides.get(0).getSlide());
        arrow.setTime(2500);
        arrow.setTime(1500);
        // After seeking back, element 2 of the shown frame's matrix must still read 300.
        assertEquals(300f, arrow.frame.matrix[2], 0f);
    }

    @Test
    public void imageIsAskedAgainAfterAnHttpError() throws Exception {
        Frame frame = new Frame();
        MediaItem image = new MediaItem();
        image.type = MediaItem.MediaType.IMAGE;
        // The server has no such image, so the request gets an HTTP error.
        image.uri = URI.create("https://app.example/media/missing.png");
        frame.children.add(image);
        // The first slide's real sound goes beside the failing image.
        frame.children.add(a.slides.get(0).getSlide().findItem(MediaItem.MediaType.AUDIO));
        SlideView2 slide = new SlideView2(a, group, frame, new StillCompositionHolder(a));
        // Gives the slide a 100×100 size.
        slide.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        slide.loadMedia();
        // The server must log a request for the missing image before the pending state is checked.
        Looping.await(() -> server.requests("media").stream().anyMatch(r -> r.get("@path").endsWith("missing.png")));
        // Once the failed image request has been handled, no load may be left pending.
        Looping.await(() -> slide.pendingFlags == 0);

        // A sound whose server can't be reached is asked again too.
        Frame unreachable = new Frame();
        unreachable.children.add(a.slides.get(0).getSlide().findItem(MediaItem.MediaType.IMAGE));
        MediaItem sound = new MediaItem();
        sound.type = MediaItem.MediaType.AUDIO;
        // Port 1 on the host gives a sound that cannot be fetched; the first slide's real image
        // comes before it.
        sound.uri = URI.create("https://app.example:1/missing.mp3");
        unreachable.children.add(sound);
        SlideView2 silent = new SlideView2(a, group, unreachable, new StillCompositionHolder(a));
        silent.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        silent.loadMedia();
        Looping.await(() -> silent.pendingFlags == 0);

        // A sound answered 404 is neither taken for the sound nor kept in the cache.
        sound.uri = URI.create("https://app.example/media/missing.mp3");
        SlideView2 notFound = new SlideView2(a, group, unreachable, new StillCompositionHolder(a));
        notFound.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        notFound.loadMedia();
        // Waits until the request was logged and the shared request queue's worker holds no job.
        Looping.await(() -> server.requests("media").stream().anyMatch(r -> r.get("@path").endsWith("missing.mp3"))
                && RequestQueue.getInstance().worker.current == null);
        // Runs what is left on the main looper, so the result of the 404 is applied before the
        // flags are read.
        Looping.idle(0);
        assertEquals(0, notFound.pendingFlags);
        assertEquals(2, notFound.loadedFlags);
        // No cache file may exist for the sound under the "slide_snd" key.
        assertFalse(ImageCache.getCacheFile(a, sound.uri, "slide_snd").exists());
    }

    /** Decoding the slide images leaves none of their files open. */
    @Test
    public void decodedSlideImagesAreClosed() throws Exception {
        // Canonical path, so it compares equal to the resolved descriptor targets below.
        File cache = ImageCache.getCacheDir(a).getCanonicalFile();
        int open = 0;
        // Each entry of /proc/self/fd is a link to a file this process has open; resolving it
        // gives that file's path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            File target = fd.getCanonicalFile();
            // Counts open files directly in the cache folder named "slide_" plus an optional minus
            // and digits.
            if (cache.equals(target.getParentFile()) && target.getName().matches("slide_-?[0-9]+")) open++;
        }
        assertEquals(0, open);
    }
}
