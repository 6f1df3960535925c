/*
 * Exercises the session layer's network jobs against a StandInServer started fresh for each test.
 * setUp also resets cookies and the cache manager singleton, so no login or module carries over
 * between tests. The login helper stores credentials for group 255, starts a login and waits for
 * its callback. loadModule sends a content request through StatsRequester and waits for the
 * listener's onRetry before reading the module from the cache. The tests cover a refused and an
 * accepted login, a session cleared of cookies that logs in again and retries, the rejection that
 * follows when that new login fails, and a statistics event reaching the log endpoint.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.Looping.await;

import android.content.Context;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.Host;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.core.CacheManager;
import app.core.StatsRequester;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.StatsReporter;
import app.model.Widget;
import app.util.AppUtils;
import standin.StandInServer;

/** Login, content loading, re-login on an expired session and statistics, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    StandInServer server;
    Context context;
    GroupInfo group;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        Host.freshCookies();
        // Cleared so that findById(31) can only find a module loaded during this test.
        CacheManager.instance = null;
        group = Host.group(255);
    }

    /** Signs in with the given credentials stored for the group, as a stored login does. */
    Boolean login(String user, String pwd) throws InterruptedException {
        SessionManager.getInstance().saveCredentials(context, group, user, pwd);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The boolean return must be true, meaning the login was started; only then is there a
        // callback to wait for.
        assertTrue(SessionManager.getInstance().login(context, group, new LoginCallback() {
            @Override public void onLoginResult(boolean ok) { result.set(ok); }
            @Override public void onError(int error) { result.set(null); }
        }));
        await(() -> result.get() != null);
        // Unboxed by the callers' assertTrue and assertFalse.
        return result.get();
    }

    /** Loads a module's content the way a screen does; true when it landed. */
    Widget loadModule() throws Exception {
        AtomicReference<LoadTask> done = new AtomicReference<>();
        // onRetry is the one callback the helper waits on. An errorReason of 0 on that task counts
        // as the content having landed.
        StatsRequester.instance.send(context, group, new Message2(255, 11, 3, 21, 31), "video", new Listener() {
            @Override public void onRetry(LoadTask request) { done.set(request); }
        });
        await(() -> done.get() != null);
        assertEquals(0, done.get().errorReason);
        // The loaded module is read back from the cache by its id, 31, the last field of the
        // scope.
        return (Widget) CacheManager.getInstance().modules.findById(31);
    }

    @Test
    public void loginIsAcceptedOrRefused() throws Exception {
        assertFalse(login("ada@example.org", "wrong"));
        assertTrue(login("ada@example.org", "ada-secret"));
        // After the accepted login, the first stored group carries config.isauth "1".
        assertEquals("1", AppUtils.getGroups(context).get(0).get("config.isauth"));
    }

    @Test
    public void expiredSessionLogsInAgainAndRetries() throws Exception {
        assertTrue(login("ada@example.org", "ada-secret"));
        // Clearing every cookie removes the session id, so the server answers the next content
        // request as expired.
        CookieManager.getInstance().removeAllCookies(null);
        // The baseline login count, taken after the first login, so the final check counts only
        // the re-login.
        int logins = server.requests("login").size();
        assertNotNull(loadModule());
        List<Map<String, String>> content = server.requests("content");
        // The last two content requests are the refused attempt (401) and the retry after a new
        // login (200).
        assertEquals("401", content.get(content.size() - 2).get("@status"));
        assertEquals("200", content.get(content.size() - 1).get("@status"));
        // Exactly one extra login between the two content requests.
        assertEquals(logins + 1, server.requests("login").size());
    }

    @Test
    public void expiredSessionWithARefusedLoginRejectsTheTask() throws Exception {
        assertTrue(login("ada@example.org", "ada-secret"));
        // The stored password is replaced, so the re-login after the expired session is refused.
        SessionManager.getInstance().saveCredentials(context, group, "ada@example.org", "wrong");
        CookieManager.getInstance().removeAllCookies(null);
        AtomicReference<LoadTask> rejected = new AtomicReference<>();
        boolean[] told = {false};
        StatsRequester.instance.send(context, group, new Message2(255, 11, 3, 21, 31), "video", new Listener() {
            @Override public void onRejected(LoadTask request) { told[0] = true; rejected.set(request); }
        });
        // Only onRejected is overridden here; told flips when the refused re-login rejects the
        // task.
        await(() -> told[0]);
        // The rejected task is the content request itself, with module=31 in its URI.
        assertTrue(rejected.get().uri.toString().contains("module=31"));
    }

    @Test
    public void statsReporterChangeReachesTheServer() throws Exception {
        // A baseline, so the check below reads the first log request this reporter sends.
        int before = server.requests("log").size();
        StatsReporter reporter = new StatsReporter(context, group, 0, 255, 11, 3, 21, 31);
        reporter.logEvent(2);
        await(() -> server.requests("log").size() > before);
        Map<String, String> log = server.requests("log").get(before);
        // The event code passed to logEvent arrives as the "i" parameter, and the last constructor
        // value as "module".
        assertEquals("2", log.get("i"));
        assertEquals("31", log.get("module"));
        reporter.terminate();
    }

    /**
     * Empty implementations of every LoadListener callback, so each test overrides only the one it
     * waits on.
     */
    static class Listener implements LoadListener {
        @Override public void onStarted(LoadTask request) { }
        @Override public void onProgress(LoadTask request) { }
        @Override public void onComplete(LoadTask request) { }
        @Override public void onError(LoadTask request) { }
        @Override public void onRejected(LoadTask request) { }
        @Override public void onCancelled(LoadTask request) { }
        @Override public void onDecoded(LoadTask request) { }
        @Override public void onRetry(LoadTask request) { }
    }
}
