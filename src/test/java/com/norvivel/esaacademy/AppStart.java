/*
 * Starts the app end to end against StandInServer and a bound host. It signs in by calling the
 * login page's "login" and "closeWindow" actions, then builds the main screen from the intent
 * MainActivity started. It prints each screen reached and saves a PNG of that screen. Every wait
 * polls through app.Looping, and the server is stopped whether or not a step fails.
 */
package com.norvivel.esaacademy;

import static app.Looping.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dallania.ui.MultinavActivity;
import com.norvivel.esaacademy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.Host;
import app.Looping;
import app.Page;
import app.webview.RetryWebFragment;
import standin.StandInServer;

/**
 * The start command (see README): runs the app under Robolectric against the stand-in server,
 * prints each screen it reaches and saves target/main-screen.png. The user signs in on the login
 * page as the stand-in's test user ada@example.org.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        // Services are bound before MainActivity starts, since its setup starts the group fetch.
        Host.bindServices();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("[app] MainActivity: splash, fetching group 255");
            // login() returns null until the "groupselect" fragment is a RetryWebFragment, so the
            // wait keeps polling until it exists and has a web view.
            await(() -> login(main) != null && login(main).webView != null);
            RetryWebFragment login = login(main);
            System.out.println("[app] login page: " + shadowOf(login.webView).getLastLoadedUrl());
            // Reports the login URL as loaded before the page's actions are called.
            Page.loaded(login.webView, shadowOf(login.webView).getLastLoadedUrl());
            // Calls the page's "login" action with callback id 1 and the credentials as a JSON
            // array.
            Page.call(login.webView, "login", 1, "[\"ada@example.org\",\"ada-secret\"]");
            await(() -> shadowOf(login.webView).getLastLoadedUrl().contains("success"));
            System.out.println("[app] signed in as ada@example.org");
            Page.call(login.webView, "closeWindow", 2, "[]");
            // peek leaves the started intent in place, so the get on the next line still finds it.
            await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
            // The main screen is built from the exact intent MainActivity started for a result.
            MultinavActivity screen = Robolectric.buildActivity(MultinavActivity.class, next).setup().get();
            Looping.idle(100);
            System.out.println("[app] MultinavActivity: main screen, home page " + shadowOf(screen.webView).getLastLoadedUrl());

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; native graphics mode makes drawing
            // produce real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Writes into the relative folder "target"; try-with-resources closes the file even if
            // compress throws.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[app] screenshot of the main screen: target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the fragment only while it is a RetryWebFragment, and null for none or another type.
     */
    static RetryWebFragment login(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag("groupselect");
        return shown instanceof RetryWebFragment ? (RetryWebFragment) shown : null;
    }
}
