package app.config2;

import android.content.Context;

/**
 * Finds the app's classes by their name relative to the app's package.
 */
public class AppRouter {
    public static Class<?> resolveClass(String rel, Context context) throws ClassNotFoundException {
        return Class.forName(context.getPackageName() + "." + rel);
    }
}
