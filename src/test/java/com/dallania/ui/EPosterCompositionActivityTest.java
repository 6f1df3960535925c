/*
 * Runs the e-poster viewer under Robolectric against a local StandInServer. Before each test,
 * setUp stores credentials for group 255 and sends a stats request for the poster scope. It waits
 * until the listener sees onRetry, then builds the activity with the group and scope in its
 * extras. The tests wait for the poster view to load, then drive it through menu items, raw touch
 * events and the back key. After each step that starts a zoom they advance the main looper by 600
 * ms, so the view's scale, current region and video overlay have settled before the asserts.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.material.navigation.NavigationView;
import com.norvivel.esaacademy.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.Host;
import app.Looping;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.core.StatsRequester;
import app.image2.CookieBridge;
import app.image2.LoadListener;
import app.model.Region;
import app.session.GroupSet;
import app.session.SessionManager;
import app.subtitle.SubtitleSource;
import standin.StandInServer;

/** Job 11: the e-poster viewer opened on a poster module fetched from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EPosterCompositionActivityTest {
    /**
     * Goes both into the stats request and into the extras under "scope"; the scope handed back on
     * exit must still carry moduleType 33.
     */
    Message2 scope = new Message2(255, 11, 3, 21, 33);
    StandInServer server;
    GroupInfo session;
    EPosterCompositionActivity activity;
    Intent intent;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        session = Host.group(255);
        SessionManager.getInstance().saveCredentials(context, session, "ada@example.org", "ada-secret");
        CookieBridge.get(context); // as the opening activity does, so the session cookie is kept
        // A one-element array, because the proxy's lambda can only capture an effectively final
        // variable yet must set the flag.
        final boolean[] done = {false};
        // Called first so that the static StatsRequester.instance, read directly on the next line,
        // is set.
        StatsRequester.getInstance();
        // The proxy answers every LoadListener method; only a call named onRetry sets the flag,
        // and any other callback leaves it as it was.
        StatsRequester.instance.send(context, session, scope, null, (LoadListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LoadListener.class}, (proxy, method, args) -> done[0] |= method.getName().equals("onRetry")));
        // The activity is not built until the request has reached onRetry.
        Looping.await(() -> done[0]);

        Bundle extras = new Bundle();
        session.saveToBundle(extras);
        extras.putSerializable("scope", scope);
        // Kept in a field so a test can build a second activity from the same extras.
        intent = new Intent(context, EPosterCompositionActivity.class).putExtras(extras);
        // setup() runs the whole lifecycle through visible, so the poster view gets laid out and
        // has a real width.
        activity = Robolectric.buildActivity(EPosterCompositionActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    @Test
    public void posterLoadsZoomsToNextRegionAndReturns() throws Exception {
        Looping.await(() -> activity.posterView.loaded);
        assertTrue(activity.posterView.isReady());
        assertEquals(100, activity.progressBar.getProgress());
        NavigationView nav = activity.findViewById(R.id.nav_section);
        // The section drawer must list three entries, the third titled as the demonstration
        // section.
        assertEquals(3, nav.getMenu().size());
        assertTrue(nav.getMenu().getItem(2).getTitle().toString().startsWith("Section 2: Demonstration"));

        // Asking for the next region with none selected picks region 0, as the assert below
        // checks.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.next_region));
        // Lets the posted zoom animation run to its end before the view's scale and centre are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Region first = (Region) activity.regionList.getValue(0);
        assertSame(first, activity.posterView.getCurrentRegion());
        // Zoomed to fit the region's width, with its centre in the middle of the view.
        assertEquals((float) activity.posterView.getWidth() / first.width, activity.posterView.scale, 0.001f);
        // The source point (400, 210) is taken as the region's centre; mapped to view coordinates,
        // its x must lie within a pixel of half the view width.
        PointF middle = activity.posterView.sourceToViewCoord(new PointF(400, 210));
        assertEquals(activity.posterView.getWidth() / 2f, middle.x, 1f);
        // Draws the zoomed poster into an off-screen 320×400 bitmap only to run its drawing code;
        // nothing is asserted, so only an exception fails here.
        activity.posterView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 400, android.graphics.Bitmap.Config.ARGB_8888)));

        activity.onBackPressed();
        // Leaving by back must report result code 65536 and hand the scope back in the result
        // intent.
        assertEquals(65536, shadowOf(activity).getResultCode());
        assertEquals(33, ((Message2) shadowOf(activity).getResultIntent().getSerializableExtra("scope")).moduleType);
    }

    /** No signed-in user, so no stats session; a zoom asked before the view is laid out waits for the layout. */
    @Test
    public void posterWithoutAUserZoomsOnceLaidOut() throws Exception {
        // Clearing the current group leaves no signed-in user for the activity built below.
        GroupSet.current = null;
        // Stops at resume without visible(), so the view has no layout yet; setUp's activity is
        // left as it was.
        ActivityController<EPosterCompositionActivity> opened = Robolectric.buildActivity(EPosterCompositionActivity.class, intent).create().start().resume();
        EPosterCompositionActivity poster = opened.get();
        Looping.await(() -> poster.posterView.loaded);
        assertFalse(poster.posterView.isReady());
        // With no layout the zoom task does nothing and returns null instead of zooming.
        assertNull(poster.zoomToRegionTask.call());
        // Attaching the window lays out the view, after which a zoom request can take effect.
        opened.visible();
        poster.onOptionsItemSelected(new RoboMenuItem(R.id.next_region));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(poster.regionList.getValue(0), poster.posterView.getCurrentRegion());
        assertEquals((float) poster.posterView.getWidth() / ((Region) poster.regionList.getValue(0)).width, poster.posterView.scale, 0.001f);
    }

    @Test
    public void tapSelectsARegionAndASecondTapClearsIt() throws Exception {
        Looping.await(() -> activity.posterView.loaded);
        assertTrue(activity.posterView.isReady());
        // Source point (400, 600) lies inside region 1; it is mapped with the current, unzoomed
        // scale.
        PointF inside = activity.posterView.sourceToViewCoord(new PointF(400, 600));
        // A press alone, without idling, so the wait below can stop while the clip is still
        // loading.
        press(inside);
        // Region 1 is a video: it plays in an overlay once the zoom ends. Its Done is pressed while
        // the clip still loads: the clip's header is read, its text sample not yet.
        Looping.awaitEach(() -> activity.videoRenderer != null && ((SubtitleSource) activity.videoRenderer.playerController.sources.get(0).dataSource).parser != null);
        SubtitleSource clip = (SubtitleSource) activity.videoRenderer.playerController.sources.get(0).dataSource;
        assertEquals(1, activity.posterView.getCurrentRegion().index);
        assertFalse(clip.finished);
        ((android.view.ViewGroup) activity.videoRenderer.topBar.leftBar).getChildAt(0).performClick();
        assertNull(activity.videoRenderer);
        // Closing the overlay must still let the clip's source run to its end.
        Looping.await(() -> clip.finished);

        tap(inside);
        assertNotNull(activity.videoRenderer);
        // The coordinate is recomputed because the view has zoomed, so the same source point now
        // maps elsewhere; tapping the selected region again clears the selection.
        tap(activity.posterView.sourceToViewCoord(new PointF(400, 600)));
        assertNull(activity.posterView.getCurrentRegion());
    }

    /**
     * A press followed by 600 ms of looper time, long enough for the zoom it starts to end.
     */
    void tap(PointF p) {
        press(p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    void press(PointF p) {
        // DOWN and UP share one down time and the same point, 50 ms apart, so the view reads them
        // as a tap rather than a long press or a drag.
        long t = SystemClock.uptimeMillis();
        activity.posterView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        activity.posterView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}
