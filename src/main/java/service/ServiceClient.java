/*
 * Binds to a NotificationService and registers as a message recipient. On connection it takes the
 * next id, adds a ClientRecord with its messenger, broadcasts message 5 when the service, cast to
 * MWCNotificationService, holds notifications, then calls onConnected. MessageHandler passes
 * messages to onMessage.
 */
package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.config2.WeakHandler;

import com.dallania.service.MWCNotificationService;

public abstract class ServiceClient
{
    /**
     * Must be set before the connection completes; otherwise the record holds null and broadcast
     * skips it.
     */
    public Messenger messenger;
    public NotificationService service;
    public boolean connected = false;

    public int clientId;
    public static int nextClientId = 0;

    public void onConnected() {
    }

    public void onMessage (Message message) {
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            NotificationService.LocalBinder localBinder = (NotificationService.LocalBinder) binder;
            service = localBinder.getService();
            connected = true;
            // nextClientId is static, so ids are shared across instances and the first is 1.
            clientId = ++nextClientId;

            // Register this client with the service
            NotificationService.ClientRecord record = service.new ClientRecord (messenger, clientId);
            service.clients.add (record);
            MWCNotificationService notificationService = (MWCNotificationService) service;
            if (notificationService.notifications.size() > 0) {
                // A null client excludes no one, so this client receives the message too.
                notificationService.broadcast (null, Message.obtain(null, 5, 0, 0));
            }
            onConnected();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            connected = false;
        }
    };

    public class MessageHandler extends WeakHandler<ServiceClient>
    {
        public MessageHandler(Looper looper, Object ref) {
            super(looper, ref);
        }

        @Override
        public void handleMessage (Message message)
        {
            // ref may give null, in which case the message is dropped.
            ServiceClient client = ref.get();
            if (client != null) client.onMessage(message);
        }
    }


}
