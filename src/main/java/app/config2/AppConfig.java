package app.config2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import com.norvivel.esaacademy.util.MultinavAppConfigDefinition;

/**
 * The app's settings; the app's own definition fills in its names and colours.
 */
public class AppConfig {
    public static AppConfig instance;

    public String userAgent;
    public String baseUrl;
    public String appName;
    public String version;
    public String sessionToken;
    public String groupsPath = "/groups";
    /** The scheme of the app's deep links, scheme://gateway?data=... */
    public String scheme;
    public int textColor;
    public int backgroundColor;
    public int accentColor;
    public int errorColor = Color.RED;
    public int themeColor;
    public NamedItem activeGroup;
    public NamedItem pendingGroup;

    public AppConfig(Context context) {
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new MultinavAppConfigDefinition(context.getApplicationContext());
            instance.themeColor = instance.accentColor;
            instance.scheme = instance.appName;
        }
        return instance;
    }

    /** The User-Agent of the app's requests and web views: the platform's, plus the app's token and version. */
    public String getAgent(Context context) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
                + sessionToken + "/" + version;
    }

    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
