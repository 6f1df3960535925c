/*
 * Runs the slide viewer activity under Robolectric against one StandInServer started for the whole
 * class, and opens module 31 before each test. Opening puts a group session and a scope in the
 * launch intent and stores credentials. It then waits until the viewer fragment's slide view and
 * its playback controller are prepared, and keeps both in fields for the tests. Each test drives
 * the viewer through its bars, buttons and dialogs while moving the main looper's clock on.
 * Conditions are read from the controller, the views, or the requests the server recorded.
 */
package app.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.Host;
import app.Looping;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.session.SessionManager;
import app.webview.AskForumDialog;
import com.dallania.ui.viewer.MWCViewerActivity;
import standin.StandInServer;

/** Job 13 and 15: the viewer opened on module 31 of the stand-in server (34: one slide it can't fetch). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SlideViewerTest {
    /**
     * Static because the class-level start and stop methods are static. Nothing in this class
     * resets the server between tests, so settings such as cutShort and the recorded requests stay
     * for every later test in the run.
     */
    static StandInServer server;
    /**
     * These three fields are replaced by each open call, so after a second open they point at the
     * newest viewer.
     */
    ActivityController<MWCViewerActivity> viewer;
    SlideViewer slides;
    PlaybackController player;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Looping.await with the main looper's clock moving on, 20 ms a turn, for the player. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The check runs only after each 20 ms idle. A condition on the player's position can
        // therefore become true, which it could not while the clock stood still.
        Looping.await(() -> {
            Looping.idle(20);
            return done.getAsBoolean();
        });
    }

    @Before
    public void openViewer() throws Exception {
        open(31);
    }

    void open(int module) throws Exception {
        // With the choreographer paused, frame callbacks run only as the looper clock is moved on,
        // so playback advances just as far as the idle calls move time.
        ShadowChoreographer.setPaused(true);
        GroupInfo session = Host.group(255);
        Bundle extras = new Bundle();
        session.saveToBundle(extras);
        // The last argument is the module, 31 by default or 34 in the fetch-failure test. The
        // scope is serialized into the extras next to the saved session.
        extras.putSerializable("scope", new Message2(255, 11, 3, 21, module));
        // Stored before the activity is built, so the viewer finds credentials for group 255 when
        // it starts.
        SessionManager.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), session, "ada@example.org", "ada-secret");
        viewer = Robolectric.buildActivity(MWCViewerActivity.class, new Intent().putExtras(extras)).setup();
        SlideViewerFragment fragment = (SlideViewerFragment) viewer.get().getSupportFragmentManager().findFragmentByTag("viewer");
        // The fragment builds slideView after setup returns. Reading slideView.playerController
        // before this wait could throw a NullPointerException, so the fields are assigned only
        // afterwards.
        waitFor(() -> fragment.slideView != null && fragment.slideView.playerController.prepared);
        slides = fragment.slideView;
        player = slides.playerController;
    }

    @Test
    public void playsIntoTheSecondSegment() throws Exception {
        assertEquals(2, player.segments.size());
        // a touch on the seek bar that moves nothing
        VideoControlsView bar = slides.bottomBar;
        // A start and stop of tracking with no progress change in between. The test checks that
        // such a touch leaves playback running on through both segments.
        bar.seekListener.onStartTrackingTouch(bar.seekBar);
        bar.seekListener.onStopTrackingTouch(bar.seekBar);
        // Read while the controller is still on the first segment. It is the yardstick for how far
        // that segment played.
        long slideMs = player.getSegmentDuration();
        // One-element arrays let the lambda below write values the assertions read afterwards.
        long[] firstSlideMs = {0};
        boolean[] captionShown = {false};
        Looping.await(() -> {
            Looping.idle(10);
            if (player.currentIndex == 0) {
                // Keeps the highest position seen on segment 0, whichever turn it was sampled on.
                firstSlideMs[0] = Math.max(firstSlideMs[0], player.getPosition());
                captionShown[0] |= "Orbits are ellipses.".contentEquals(slides.captionsView.textView.getText());
            }
            // Ends only once segment 1 is current and has started, that is, its position is above
            // 0.
            return player.currentIndex == 1 && player.getPosition() > 0;
        });
        // Multiplying before dividing keeps the integer threshold exact. A 2000 ms slide gives
        // 2000 * 9 / 10 = 1800, so the first slide must have reached past 1800 ms.
        assertTrue("slide 1 left at " + firstSlideMs[0] + " of " + slideMs + " ms", firstSlideMs[0] > slideMs * 9 / 10);
        assertTrue(captionShown[0]);
        // 160 / 120 is about 1.333, and the delta of 0.01 allows small rounding in the viewer's
        // ratio.
        assertEquals(160f / 120f, slides.aspectRatio, 0.01f);
        Looping.idle(1000);
        // The page text carries a leading space before current/total, so two of two reads " 2/2".
        assertEquals(" 2/2", bar.pageText.getText().toString());
    }

    @Test
    public void closedRightAfterADrag() throws Exception {
        VideoControlsView bar = slides.bottomBar;
        // The true argument marks the change as coming from the user.
        bar.seekListener.onProgressChanged(bar.seekBar, 500, true);
        // The activity is torn down before the looper idles. The test passes if the idle that
        // follows throws nothing; it has no assertion.
        viewer.pause().stop().destroy();
        // the drag's seek falls due 500 ms later, after the player is released
        Looping.idle(1000);
    }

    @Test
    public void aThumbnailCutShortIsFetchedAgain() throws Exception {
        // Set before reopening, so the new viewer's first fetch of this image gets a truncated
        // body.
        server.cutShort("slide1.png");
        open(31);
        ThumbnailStrip.ThumbnailView first = slides.bottomBar.slides.thumbs.get(0);
        // Passes once the first thumbnail reports loaded, which the truncated first fetch alone
        // does not reach.
        waitFor(() -> first.loaded);
    }

    @Test
    public void aSlideWhoseVideoCannotBeFetchedIsLeftOut() throws Exception {
        open(34);
        // Only the slide whose video could be fetched becomes a segment.
        assertEquals(1, player.segments.size());
    }

    @Test
    public void nextIsRefusedUntilTheViewPercentIsReached() throws Exception {
        // Clearing selected on every segment is what the test relies on to put the next button
        // under the view-percent rule.
        for (Segment segment : player.segments)
            segment.selected = false;
        // Waits until the underlying player reports state 4 before the first click.
        waitFor(() -> player.player.getPlaybackState() == 4);
        slides.bottomBar.nextButton.performClick();
        // The first click is refused, so the index stays at 0.
        assertEquals(0, player.currentIndex);
        // After the position passes 1600 ms, the same click moves to segment 1.
        waitFor(() -> player.getPosition() > 1600);
        slides.bottomBar.nextButton.performClick();
        assertEquals(1, player.currentIndex);
    }

    @Test
    public void forumQuestionReachesTheServer() throws Exception {
        // Every top-bar button with action 5 is clicked. The dialog read next is the one that
        // opened last.
        for (ControlBar.ButtonInfo button : slides.topBar.buttons)
            if (button.action == 5)
                button.button.performClick();
        AskForumDialog ask = (AskForumDialog) ShadowDialog.getLatestDialog();
        ask.submitButton.performClick();
        // An empty submit leaves the button enabled. The single recorded request checked below
        // shows that it also sent nothing.
        assertTrue(ask.submitButton.isEnabled());
        ask.inputField.setText("Why ellipses?");
        ask.submitButton.performClick();
        // The dialog closes itself after a submit with text; the server's request list is read
        // only after that.
        waitFor(() -> !ask.isShowing());
        List<Map<String, String>> asked = server.requests("askforum");
        assertEquals(1, asked.size());
        assertEquals("Why ellipses?", asked.get(0).get("forumtext"));
        // slideno is one-based, so "1" while the viewer is still on its first slide. The module
        // matches the scope passed to open.
        assertEquals("1", asked.get(0).get("slideno"));
        assertEquals("31", asked.get(0).get("module"));
    }
}
