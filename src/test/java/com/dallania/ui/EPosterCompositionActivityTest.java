package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.norvivel.esaacademy.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.config2.GroupInfo;
import app.config2.Message2;
import app.core.CacheManager;
import app.image2.ImageCache;
import app.model.Region;
import app.model.Thumbnail;
import app.model.UrlGroup;
import app.model.Widget;

/** Job 11: the e-poster viewer opened on a module scope. */
@RunWith(RobolectricTestRunner.class)
public class EPosterCompositionActivityTest {
    Message2 scope = new Message2(3, 5, 2, 20, 30);
    EPosterCompositionActivity activity;

    @Before
    public void setUp() throws Exception {
        CacheManager cache = new CacheManager();
        CacheManager.instance = cache;
        Widget module = new Widget(30);
        UrlGroup poster = new UrlGroup();
        BufferedImage png = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, bytes.size()); x.getResponseBody().write(bytes.toByteArray()); x.close(); });
        server.start();
        poster.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
        poster.addValue(new Region(1, 100, 100, 400, 300, 0));
        poster.addValue(new Region(2, 1200, 1500, 600, 400, 0));
        module.components.add(poster);
        cache.urls.add(module);
        Thumbnail info = new Thumbnail(20);
        info.path = "Orbits";
        cache.images.add(info);

        Bundle extras = new Bundle();
        new GroupInfo((Bundle) null).saveToBundle(extras);
        extras.putString("group.host", "127.0.0.1");
        extras.putString("group.mobileUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/content");
        app.session.GroupSet.current = new app.session.GroupSet(7);
        app.session.GroupSet.current.groupId = 3;
        extras.putSerializable("scope", scope);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPosterCompositionActivity.class).putExtras(extras);
        ActivityController<EPosterCompositionActivity> controller = Robolectric.buildActivity(EPosterCompositionActivity.class, intent);
        activity = controller.setup().get();
        for (int i = 0; i < 100 && !activity.posterView.loaded; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void posterLoadsAndNextZoomsToARegion() {
        assertTrue(activity.posterView.loaded);
        assertTrue(activity.posterView.isReady());
        NavigationView nav = activity.findViewById(R.id.nav_section);
        assertEquals(3, nav.getMenu().size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.next_region));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Region first = (Region) activity.regionList.getValue(0);
        assertSame(first, activity.posterView.getCurrentRegion());
        PointF middle = activity.posterView.sourceToViewCoord(new PointF(300, 250));
        assertEquals(activity.posterView.getWidth() / 2f, middle.x, 1f);
        activity.posterView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)));

        activity.onBackPressed();
        assertEquals(65536, shadowOf(activity).getResultCode());
        assertEquals(scope.moduleType, ((Message2) shadowOf(activity).getResultIntent().getSerializableExtra("scope")).moduleType);
    }

    @Test
    public void tapOnTheSelectedRegionClearsIt() {
        assertTrue(activity.posterView.isReady());
        PointF inside = activity.posterView.sourceToViewCoord(new PointF(1500, 1700));
        tap(inside);
        assertEquals(1, activity.posterView.getCurrentRegion().index);
        tap(inside);
        assertNull(activity.posterView.getCurrentRegion());
    }

    void tap(PointF p) {
        long t = SystemClock.uptimeMillis();
        activity.posterView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        activity.posterView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
