package app.framework.config;

import android.content.Context;

/**
 * Base of the app's build configuration.
 */
public class ConfigBase {
    /** The package that the app's own intents are addressed to. */
    public static String resolvePackage(Context context) {
        return context.getPackageName();
    }
}
