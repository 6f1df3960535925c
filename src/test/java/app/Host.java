package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dallania.service.MWCNotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's part that Robolectric leaves to the run: binding the app's own relay service. */
public final class Host {
    private Host() {
    }

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MWCNotificationService.class),
                Robolectric.buildService(MWCNotificationService.class).create().get().onBind(null));
    }
}
