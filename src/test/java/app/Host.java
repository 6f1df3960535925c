package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.webkit.CookieManager;

import com.dallania.service.MWCNotificationService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.config2.GroupInfo;
import app.image2.CookieBridge;

/** The device's and the server's parts that Robolectric leaves to a run. */
public final class Host {
    private Host() {
    }

    /** Cookies start empty, shared by the app's requests and web views as the app sets them up. */
    public static void freshCookies() {
        CookieBridge.instance = null;
        CookieBridge.get(RuntimeEnvironment.getApplication());
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** A group's details as the stand-in server answers them. */
    public static GroupInfo group(int id) throws Exception {
        return new GroupInfo(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/groups/" + id + ".json")), "UTF-8")));
    }

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MWCNotificationService.class),
                Robolectric.buildService(MWCNotificationService.class).create().get().onBind(null));
    }
}
