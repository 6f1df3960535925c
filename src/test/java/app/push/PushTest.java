/*
 * Feeds RemoteMessage objects straight into the app's Firebase messaging service under
 * Robolectric, as the push service would. setUp creates the relay service first and registers its
 * binder. Any bindService to that component then reaches this same instance, whose notification
 * and client lists the tests inspect. One test follows a notification message through the receiver
 * activity to the main activity. The other follows a data message to a ServiceTask that is already
 * bound and waiting.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.config2.ServiceTask;

import com.dallania.firebase.MWCFirebaseMessagingService;
import com.dallania.service.MWCNotificationService;
import com.dallania.ui.LunchNotification;
import com.google.firebase.messaging.RemoteMessage;

/** Job 19: this test plays FCM, handing RemoteMessages to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app;
    ShadowApplication shadowApp;
    MWCNotificationService relay;
    MWCFirebaseMessagingService fms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        relay = Robolectric.buildService(MWCNotificationService.class).create().get();
        // Without this registration, binding to the relay component would not reach the relay
        // created above, and its lists would stay empty.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, MWCNotificationService.class), relay.onBind(null));
        fms = Robolectric.buildService(MWCFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments alternate key and value. ("msg", "hi") gives one entry, and an odd count throws at
     * keyValues[i + 1]. Because "from" is written after the loop, it overrides any passed value.
     */
    static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        b.putString("from", "/topics/all");
        return new RemoteMessage(b);
    }

    @Test
    public void notificationOpensMainActivityOnlyWhenEnabled() {
        // RemoteMessage reads the gcm.n. keys as the notification part; "url" stays a plain data
        // entry.
        RemoteMessage m = message("gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "News", "url", "u1");
        fms.onMessageReceived(m);
        // Notifications are not yet enabled, so the first delivery starts neither an activity nor
        // a service.
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(shadowApp.getNextStartedService());

        PushPreferences.setNotificationEnabled(app, true);
        fms.onMessageReceived(m);
        Intent toReceiver = shadowApp.getNextStartedActivity();
        assertEquals("com.dallania.NOTIFICATION_RECEIVER", toReceiver.getAction());
        assertEquals(LunchNotification.class.getName(),
                app.getPackageManager().resolveActivity(toReceiver, 0).activityInfo.name);
        assertEquals("Hello", toReceiver.getStringExtra("title"));
        // "from" belongs to the RemoteMessage itself and is not copied onto the receiver intent.
        assertNull(toReceiver.getStringExtra("from"));

        // Setting up the receiver activity is what hands the extras to the relay. The looper idle
        // lets the bound call finish before the relay's list is read.
        Robolectric.buildActivity(LunchNotification.class, toReceiver).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The extras wait in the relay service for the main screen's ServiceTask.
        assertEquals("News", relay.notifications.get(0).message.getData().getString("body"));
        Intent main = shadowApp.getNextStartedActivity();
        // The main activity is named by its class string, which also checks the component the
        // receiver starts.
        assertEquals("com.norvivel.esaacademy.ui.MainActivity", main.getComponent().getClassName());
        assertEquals("u1", main.getStringExtra("url"));
    }

    @Test
    public void dataMessageReachesTheWaitingTask() {
        final Bundle[] got = new Bundle[1];
        // A task that requires login and only records the bundle it is handed, so the test can
        // read the message data from it.
        ServiceTask waiting = new ServiceTask() {
            @Override
            public boolean isLoginRequired() {
                return true;
            }

            @Override
            public void onSessionRestored(Bundle session) {
                got[0] = session;
            }
        };
        // Started and idled before the message arrives, so the task is bound to the relay as its
        // one client.
        waiting.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        PushPreferences.setNotificationEnabled(app, true);

        // No gcm.n. keys, so this is a data-only message.
        fms.onMessageReceived(message("msg", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", got[0].getString("msg"));
        // With a client waiting, the data goes straight to it and nothing is queued in the relay.
        assertEquals(0, relay.notifications.size());
        assertEquals(1, relay.clients.size());
    }
}
