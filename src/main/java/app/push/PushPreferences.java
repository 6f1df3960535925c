/*
 * Keeps the user's push opt-in under notification_isenable in the notification shared preferences
 * and mirrors it as Firebase topic subscriptions. When the messaging service is not declared,
 * setting does nothing and reading reports false. Topics change only when the requested value
 * differs from the stored one, and a missing value counts as false, so the first enable subscribes
 * to both all and all-android. clearTokenState removes the two token bookkeeping keys whether or
 * not the service is declared.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dallania.firebase.MWCFirebaseMessagingService;

public class PushPreferences {

    public static void setNotificationEnabled(Context context, Boolean enabled) {
        if (!MWCFirebaseMessagingService.isServiceDeclared(context)) {
            return;
        }
        // The app's Firebase project options come from its resources.
        FirebaseApp.initializeApp(context);
        // The stored value is read before it is overwritten below; enabled is unboxed here, so it
        // must not be null.
        boolean changed = isNotificationEnabled(context) != enabled;
        if (enabled && changed) {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            FirebaseMessaging.getInstance().subscribeToTopic("all-android");
        } else if (!enabled && changed) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all-android");
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("notification_isenable", enabled);
        // commit writes synchronously, so the new value is on disk when this returns.
        editor.commit();
    }

    public static boolean isNotificationEnabled(Context context) {
        if (!MWCFirebaseMessagingService.isServiceDeclared(context)) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("notification", Context.MODE_PRIVATE);
        boolean hasValue = prefs.contains("notification_isenable");
        // A missing key reports false, the same as the stored default.
        if (!hasValue) {
            return false;
        }
        return prefs.getBoolean("notification_isenable", false);
    }

    public static void clearTokenState(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("token_sended_value");
        editor.remove("token_sended_time");

        editor.commit();
    }


}
