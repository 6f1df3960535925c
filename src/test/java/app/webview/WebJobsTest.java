/*
 * Runs the web screens under Robolectric against a StandInServer started fresh for each test.
 * Robolectric's web view runs no page, so Page.loaded and Page.call play the page's side. A call
 * names a bridge method, a numeric callback id and a JSON argument array. Each test reads the
 * answer from the last URL loaded into the web view: nc_cbf with the id as a string for a result,
 * nc_cberror for an error, and nc_cbfevent for an event. The helpers chain: storeLogin, then
 * launch, whose MainActivity starts MultinavActivity for a result; mainScreen builds that main
 * screen from the intent.
 */
package app.webview;

import static app.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dallania.ui.EPosterCompositionActivity;
import com.dallania.ui.MultinavActivity;
import com.dallania.ui.MultinavFullscreenWebViewActivity;
import com.dallania.ui.ZxingCaptureActivity;
import com.dallania.ui.viewer.MWCViewerActivity;
import com.google.android.material.navigation.NavigationView;
import com.norvivel.esaacademy.R;
import com.norvivel.esaacademy.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.Host;
import app.Looping;
import app.Page;
import app.billing.web.PurchaseDialogFragment;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.model.Thumbnail;
import app.player.control.ActionDialogCallback;
import app.player.control.ControlBar;
import app.player.control.SlideViewerFragment;
import app.push.PushPreferences;
import app.session.GroupSet;
import app.session.SessionManager;
import standin.StandInServer;

/** The web screens' jobs, with the stand-in server; the page's part is played through native:// URLs. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    StandInServer server;
    Context context;
    GroupInfo group;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        Host.freshCookies();
        // A static field, so an instance left by an earlier test is cleared before the purchase
        // test checks that a new one was set.
        PurchaseDialogFragment.activeInstance = null;
        Host.bindServices();
        group = Host.group(255);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void storeLogin() {
        SessionManager.getInstance().saveCredentials(context, group, "ada@example.org", "ada-secret");
    }

    ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    Fragment shownFragment(Activity activity) {
        // Every test that looks for the launch screen's web page reads it from the fragment under
        // this one tag and checks its type.
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("groupselect");
    }

    /** The launch as far as the main screen: the intent it starts MultinavActivity with. */
    Intent launchToMainScreen() throws Exception {
        storeLogin();
        MainActivity main = launch().get();
        ShadowActivity shadow = shadowOf(main);
        // Peeking leaves the started intent in place; the next line takes it.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    MultinavActivity mainScreen() throws Exception {
        Intent intent = launchToMainScreen();
        return Robolectric.buildActivity(MultinavActivity.class, intent).setup().get();
    }

    @Test
    public void launchReachesTheMainScreenAndSavesTheHeader() throws Exception {
        storeLogin();
        MainActivity main = launch().get();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MultinavActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 8, which the drawer and logout tests pass back into onActivityResult.
        assertEquals(8, started.requestCode);
        // The started intent carries the group's extras, read back here through GroupInfo.
        assertEquals(255, new GroupInfo(started.intent.getExtras()).groupConfig.groupId);
        assertTrue(new File(context.getFilesDir(), "app-header").length() > 0);
    }

    @Test
    public void networkFailureShowsTheRetryOverlayAndRetryRecovers() throws Exception {
        // Stopped before launch, so the first load fails and the retry overlay and alert show.
        server.stop();
        MainActivity main = launch().get();
        await(() -> main.findViewById(R.id.retryButton) != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // Restarted on a fresh instance, so the retry click can reach the server and swap in the
        // login page.
        server = StandInServer.start();
        main.findViewById(R.id.retryButton).performClick();
        await(() -> shownFragment(main) instanceof RetryWebFragment);
    }

    @Test
    public void bridgeLoginSucceedsOrIsInvalidAndCloseWindowGoesOn() throws Exception {
        MainActivity main = launch().get();
        await(() -> shownFragment(main) instanceof RetryWebFragment && ((RetryWebFragment) shownFragment(main)).webView != null);
        BridgeWebView page = ((RetryWebFragment) shownFragment(main)).webView;
        // With no stored login, the launch shows the group's own URL in the web view.
        assertEquals(group.url, shadowOf(page).getLastLoadedUrl());
        Page.loaded(page, group.url);
        // Once the page has loaded, the bridge injects a script that names window.NativeApp.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("window.NativeApp"));

        // The wrong password gets an "invalid" answer under callback id "1".
        Page.call(page, "login", 1, "[\"ada@example.org\",\"wrong\"]");
        await(() -> shadowOf(page).getLastLoadedUrl().contains("nc_cbf(\"login\",\"1\""));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("[\"invalid\"]"));
        Page.call(page, "login", 2, "[\"ada@example.org\",\"ada-secret\"]");
        // The right password gets "success" under its own id, 2.
        await(() -> shadowOf(page).getLastLoadedUrl().contains("nc_cbf(\"login\",\"2\",[\"success\"])"));

        // closeWindow ends the login page and moves on to the main screen.
        Page.call(page, "closeWindow", 3, "[]");
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(MultinavActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void changeGroupFromTheDrawerRestartsTheLaunchWithTheNewGroup() throws Exception {
        storeLogin();
        MainActivity main = launch().get();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        MultinavActivity screen = Robolectric.buildActivity(MultinavActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.changeGroup, 0);
        assertTrue(screen.isFinishing());
        // The result is handed back to the launch under request code 8, as the launch started it.
        main.onActivityResult(8, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> shownFragment(main) instanceof WebViewFragment && ((WebViewFragment) shownFragment(main)).webView != null);
        BridgeWebView page = ((WebViewFragment) shownFragment(main)).webView;
        // The group chooser page's URL.
        assertEquals("https://webapp.example/groups", shadowOf(page).getLastLoadedUrl());
        Page.loaded(page, "https://webapp.example/groups");
        // Group 0 is answered at once with [0], with no wait.
        Page.call(page, "changeGroup", 4, "[0]");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("nc_cbf(\"changeGroup\",\"4\",[0])"));
        // Group 256 is answered only after the launch has switched its config to that group, hence
        // the await before checking [true].
        Page.call(page, "changeGroup", 5, "[256]");
        await(() -> main.launchConfig != null && main.launchConfig.groupConfig.groupId == 256);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("nc_cbf(\"changeGroup\",\"5\",[true])"));
    }

    @Test
    public void bridgeAnswersCallsAndReportsUnknownMethods() throws Exception {
        MainActivity main = launch().get();
        await(() -> shownFragment(main) instanceof RetryWebFragment && ((RetryWebFragment) shownFragment(main)).webView != null);
        BridgeWebView page = ((RetryWebFragment) shownFragment(main)).webView;
        Page.loaded(page, group.url);
        // echo returns its one string argument unchanged under the caller's id.
        assertTrue(Page.call(page, "echo", 6, "[\"hello\"]").contains("nc_cbf(\"echo\",\"6\",[\"hello\"])"));
        assertTrue(Page.call(page, "noSuchMethod", 7, "[]").contains("nc_cberror(\"noSuchMethod\",\"7\",\"MethodNotFound\")"));
        // A number where a string is taken gets the same MethodNotFound as an unknown name.
        assertTrue(Page.call(page, "echo", 8, "[1.5]").contains("nc_cberror(\"echo\",\"8\",\"MethodNotFound\")"));
    }

    @Test
    public void mainScreenShowsHomeAndHandsOnADeepLink() throws Exception {
        MultinavActivity screen = mainScreen();
        assertEquals(group.homeUrl, shadowOf(screen.webView).getLastLoadedUrl());
        Page.loaded(screen.webView, group.homeUrl);
        // Page.onPage comes before the deep link, and the link's data value then reaches the page
        // as an onGateway event.
        Page.onPage(screen.webView);
        screen.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("samplecampus://gateway?data=X")));
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("nc_cbfevent(\"onGateway\",[\"X\"])"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.About));
        // About opens the full-screen web activity for a result, with the group's about URL as its
        // "url" extra.
        Intent about = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MultinavFullscreenWebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(group.aboutUrl, about.getStringExtra("url"));
    }

    @Test
    public void logoutReturns196608AndTheLoginScreenShows() throws Exception {
        MainActivity main = launch().get();
        // Waits for the login page before storing credentials, so the launch itself ran without
        // them.
        await(() -> shownFragment(main) instanceof RetryWebFragment);
        storeLogin();
        Bundle extras = new Bundle();
        group.saveToBundle(extras);
        MultinavActivity screen = Robolectric.buildActivity(MultinavActivity.class, new Intent().putExtras(extras)).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.login));
        // Choosing login finishes the main screen with 196608, the code the launch handles when it
        // is given back below.
        assertEquals(196608, shadowOf(screen).getResultCode());
        await(() -> !server.requests("logout").isEmpty());
        // Logout empties the stored password once the logout request has reached the server.
        assertEquals("", SessionManager.getInstance().password);

        // The loading fragment replaces the login page first, so the await below sees the login
        // page come back only through the logout result.
        main.showLoadingFragment();
        main.onActivityResult(8, 196608, shadowOf(screen).getResultIntent());
        await(() -> shownFragment(main) instanceof RetryWebFragment);
    }

    @Test
    public void fullWindowDoneReturns65536WithTheUrl() throws Exception {
        Bundle extras = new Bundle();
        group.saveToBundle(extras);
        extras.putString("url", group.aboutUrl);
        MultinavFullscreenWebViewActivity window = Robolectric.buildActivity(MultinavFullscreenWebViewActivity.class,
                new Intent().putExtras(extras)).setup().get();
        assertEquals(group.aboutUrl, shadowOf(window.webView).getLastLoadedUrl());
        // With no app to open a link to another host, or the contact mail, nothing opens.
        Page.loaded(window.webView, group.aboutUrl);
        // An unresolvable start would throw under this check. The two true returns below therefore
        // show the foreign link and the contact item are handled without an app to open them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(window.webView.bridge.shouldOverrideUrlLoading(window.webView, "https://elsewhere.example/page"));
        assertTrue(Robolectric.buildActivity(com.dallania.ui.MWCWebLogin.class, new Intent().putExtras(extras)).setup().get()
                .onOptionsItemSelected(new RoboMenuItem(R.id.contact)));
        window.doneButton.performClick();
        assertTrue(window.isFinishing());
        // Done finishes with 65536 and hands back the shown URL as the "url" extra.
        assertEquals(65536, shadowOf(window).getResultCode());
        assertEquals(group.aboutUrl, shadowOf(window).getResultIntent().getStringExtra("url"));
    }

    /** Job 5 in the sub-window of job 2: showNavigationBar, called once the page has loaded, answers through nc_cbf. */
    @Test
    public void subWindowPageHidesTheNavigationBar() throws Exception {
        Bundle extras = new Bundle();
        group.saveToBundle(extras);
        extras.putString("url", group.url);
        com.dallania.ui.MWCWebSubLogin window = Robolectric.buildActivity(com.dallania.ui.MWCWebSubLogin.class,
                new Intent().putExtras(extras)).setup().get();
        Page.loaded(window.webView, group.url);
        // showNavigationBar answers null under id 12.
        assertTrue(Page.call(window.webView, "showNavigationBar", 12, "[false]").contains("nc_cbf(\"showNavigationBar\",\"12\",null)"));
    }

    @Test
    public void downloadFileRequestsTheFileWithTheCookies() throws Exception {
        MultinavActivity screen = mainScreen();
        Page.loaded(screen.webView, group.homeUrl);
        Page.call(screen.webView, "downloadFile", 9, "[\"https://app.example/files/handout.pdf\"]");
        // downloadFile asks for confirmation first; the positive button goes ahead.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Looping.idle(10);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertNotNull(request);
        // (?s) lets the match span the headers' printed lines, and it needs a Cookie header
        // carrying sid=.
        assertTrue(String.valueOf(shadowOf(request).getRequestHeaders()).matches("(?s).*Cookie.*sid=.*"));
        // The page is told [true] once the request is queued.
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("nc_cbf(\"downloadFile\",\"9\",[true])"));

        // The download manager reports the download done: the file opens through the FileProvider,
        // whose root is external storage, which holds the public Download folder as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the request's id, which is how the completed download is matched
        // to the file.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        Looping.idle(10);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The opened content URI names the file from the download URL under the provider's
        // download path.
        assertEquals("content://com.norvivel.fileprovider/download/handout.pdf", open.getDataString());

        // A file over 2 GB: its headers, as the header request hands them on, give a size in GB.
        Map<String, List<String>> big = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        big.put("Content-Type", Arrays.asList("application/pdf"));
        // 3221225472 bytes is 3 × 1024 × 1024 × 1024, so the dialog shows 3GB.
        big.put("Content-Length", Arrays.asList("3221225472"));
        // Message 1 carries the header map as its object, and the callback answers id 10 on the
        // main screen's web view.
        new BaseWebActivity.DownloadHandler("", "https://app.example/files/big.pdf",
                new NativeCallbacks.JsCallback(screen.webView, "downloadFile", 10), screen).obtainMessage(1, big).sendToTarget();
        Looping.idle(10);
        // The dialog shows the name on one line and the size on the next.
        assertEquals("document.pdf\n3GB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A page link to the login page signs in again; when the server can't be reached, the retry overlay shows. */
    @Test
    public void loginLinkWithoutNetworkShowsTheRetryOverlay() throws Exception {
        MultinavActivity screen = mainScreen();
        Page.loaded(screen.webView, group.homeUrl);
        server.stop();
        // A link to the login page is taken over by the bridge. With the server down, the re-login
        // fails and the retry layout shows.
        assertTrue(screen.webView.bridge.shouldOverrideUrlLoading(screen.webView, "https://app.example/g/255/login/?vxc=/g/255/panel"));
        await(() -> screen.retryLayout.getVisibility() == View.VISIBLE);
        // Restarted so that tearDown's stop has a running server.
        server = StandInServer.start();
    }

    @Test
    public void openSlidesVideoThenModulePosterOpenTheirViewers() throws Exception {
        GroupSet.current = null; // nobody is signed in until the launch's login
        MultinavActivity screen = mainScreen();
        Page.loaded(screen.webView, group.homeUrl);
        String slide = "{\"cm_id\":31,\"c_id\":21,\"ce_id\":11,\"slide_id\":";
        // Two slides, 101 and 102, sharing one module, 31, give the viewer its two segments.
        Page.call(screen.webView, "openSlidesVideo", 11, "[255,[" + slide + "101}," + slide + "102}]]");
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        MWCViewerActivity viewer = Robolectric.buildActivity(MWCViewerActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        SlideViewerFragment slides = (SlideViewerFragment) viewer.getSupportFragmentManager().findFragmentByTag("viewer");
        await(() -> slides.slideView != null);
        assertEquals(2, slides.slideView.playerController.segments.size());
        // Job 16: the viewer's About, then Show, returns 65537 with the slide's scope.
        for (ControlBar.ButtonInfo button : slides.slideView.topBar.buttons)
            if (button.action == 3)
                button.button.performClick();
        SlideInfoDialog info = (SlideInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("Orbits for Beginners: Ada Example", info.titleView.getText() + ": " + info.detailView.getText());
        // A presentation without an author (author-reference 0) shows its title alone.
        Thumbnail untitled = new Thumbnail(22);
        untitled.title = "Orbits Revisited";
        // Selecting the untitled presentation shows a new info dialog, whose detail is empty.
        viewer.onItemSelected(info.slideItem, untitled, ((ActionDialogCallback) info.listener).widget);
        assertEquals("", ((SlideInfoDialog) ShadowDialog.getLatestDialog()).detailView.getText().toString());
        // OK is clicked on the first dialog, the one the About button opened.
        info.okButton.performClick();
        assertEquals(65537, shadowOf(viewer).getResultCode());
        Message2 scope = (Message2) shadowOf(viewer).getResultIntent().getSerializableExtra("scope_info");
        // The returned scope matches group 255 and the slide's ce_id, c_id and cm_id from the
        // openSlidesVideo call.
        assertEquals("255 11 21 31", scope.group + " " + scope.eventType + " " + scope.confType + " " + scope.moduleType);
        assertTrue(viewer.isFinishing());

        Page.call(screen.webView, "openModulePoster", 10, "[255,11,21,33]");
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EPosterCompositionActivity.class.getName(), started.intent.getComponent().getClassName());
        // The poster activity is started for a result with request code 2.
        assertEquals(2, started.requestCode);
    }

    @Test
    public void tokenIsSentOnceAndNotAgainWithinFourDays() throws Exception {
        // The push service's part: the token the library has received, read by a fresh Firebase
        // app and token store (the library keeps both across Robolectric's per-test applications).
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        // The static store is cleared through reflection, so a new one reads the preferences
        // written below.
        java.lang.reflect.Field store = com.google.firebase.iid.FirebaseInstanceId.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // The token tok:123 goes in under the key the test gives, in the token store's preferences
        // file.
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|000000000000|*", "tok:123").commit();
        Intent intent = launchToMainScreen();
        Robolectric.buildActivity(MultinavActivity.class, intent).setup();
        // The first main screen sends the token once.
        await(() -> server.requests("fcmtoken").size() == 1);
        assertEquals("tok:123", server.requests("fcmtoken").get(0).get("fcm"));
        // Waits until the send time is saved, since the second screen decides whether to send
        // again from it.
        await(() -> context.getSharedPreferences("notification", 0).contains("token_sended_time"));
        Robolectric.buildActivity(MultinavActivity.class, intent).setup();
        // The sleep gives the second screen time to send; the count staying at 1 shows it did not.
        Thread.sleep(1000);
        assertEquals(1, server.requests("fcmtoken").size());
    }

    @Test
    public void pageEndsOfScanPushAndPurchase() throws Exception {
        MultinavActivity screen = mainScreen();
        Page.loaded(screen.webView, group.homeUrl);

        Page.call(screen.webView, "scanQRCode", 11, "[]");
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ZxingCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan activity's result is fed back with SCAN_RESULT, which the page receives as one
        // object under id 11.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ROOM 12"));
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("nc_cbf(\"scanQRCode\",\"11\",[{\"SCAN_RESULT\":\"ROOM 12\"}])"));

        Bundle push = new Bundle();
        push.putString("message", "hello");
        Page.onPage(screen.webView);
        // A restored-session bundle on the main screen reaches the page as an onNotification event
        // carrying its extras.
        screen.onSessionRestored(push);
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("nc_cbfevent(\"onNotification\",[{\"message\":\"hello\"}])"));

        Page.call(screen.webView, "inAppPurchase", 12, "[\"course.full\",\"\",\"\"]");
        // The first purchase call opens the purchase dialog and records it as the active instance.
        assertNotNull(PurchaseDialogFragment.activeInstance);
        // A second call while that dialog is active is answered at once with "locked".
        assertTrue(Page.call(screen.webView, "inAppPurchase", 13, "[\"course.full\",\"\",\"\"]").contains("[\"locked\",\"Lock\"]"));
    }
}
