package app.config2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Iterator;

import service.NotificationService;
import service.ServiceClient;

import com.dallania.firebase.MWCFirebaseMessagingService;
import com.dallania.service.MWCNotificationService;

/**
 * A client of MWCNotificationService. Push extras are queued in the service and every client is told
 * with message 5; a client whose isLoginRequired is true takes them out and gets each one in
 * onSessionRestored.
 */
public class ServiceTask extends ServiceClient {

    public void start(Context context) {
        messenger = new Messenger(new MessageHandler(Looper.getMainLooper(), this));
        context.bindService(new Intent(context, MWCNotificationService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void stop(Context context) {
        if (connected) {
            for (Iterator<NotificationService.ClientRecord> it = service.clients.iterator(); it.hasNext(); ) {
                if (it.next().clientId == clientId) it.remove();
            }
            connected = false;
        }
        context.unbindService(serviceConnection);
    }

    public void attach(Activity activity) {
        start(activity);
    }

    public void detach(Activity activity) {
        stop(activity);
    }

    @Override
    public void onConnected() {
        launchMainActivity();
        execute();
    }

    @Override
    public void onMessage(Message message) {
        handleMessage(message);
    }

    public void handleMessage(Message message) {
        if (message.what == 5 && connected && isLoginRequired()) {
            MWCNotificationService notificationService = (MWCNotificationService) service;
            while (notificationService.notifications.size() > 0) {
                onSessionRestored(notificationService.notifications.remove(0).message.getData());
            }
        }
    }

    public void launchMainActivity() {
    }

    public void execute() {
    }

    public boolean isLoginRequired() {
        return false;
    }

    public void onSessionRestored(Bundle session) {
    }

    public void handleExtras(Bundle extras) {
        processBundle(extras);
    }

    /** Queues the bundle in the service and tells every client. */
    public void processBundle(Bundle bundle) {
        MWCNotificationService notificationService = (MWCNotificationService) service;
        MWCNotificationService.NotificationEntry entry = notificationService.new NotificationEntry();
        entry.message = Message.obtain(null, 5);
        entry.message.setData(bundle);
        notificationService.notifications.add(entry);
        notificationService.broadcast(null, Message.obtain(null, 5, 0, 0));
    }

    /** The task is done: it lets go of the service it was started from. */
    public void processService(MWCFirebaseMessagingService service) {
        stop(service);
    }
}
