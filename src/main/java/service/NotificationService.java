package service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A bound service that relays Messages to registered clients. START_NOT_STICKY means the system
 * does not restart it after killing it.
 */
public abstract class NotificationService extends Service {

    // Binder given to local clients
    public final IBinder binder = new LocalBinder();

    // Set of connected clients
    public Set<ClientRecord> clients = new HashSet<ClientRecord>();

    /*
     * Client for the service
     */
    public class ClientRecord
    {
        public Messenger messenger;
        public int clientId;

        /**
         * There is no equals or hashCode, so the set compares by identity. Records with equal ids
         * are all kept.
         */
        public ClientRecord (Messenger messenger, int clientId) {
            this.messenger = messenger;
            this.clientId = clientId;
        }
    }

    /*
     * Binder for the local service
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so it only works for clients in the same process.
         */
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    public void onReady ()
    {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * When destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Broadcast message to all but the given client
     */
    public void broadcast (ClientRecord client, Message message)
    {
        // A client that can no longer be reached is dropped; the others still get the message.
        for (Iterator<ClientRecord> it = clients.iterator(); it.hasNext(); ) {
            ClientRecord c = it.next();
            // A null client means every client. Otherwise clients are matched by clientId.
            if (client == null || c.clientId != client.clientId) {
                try {
                    if (c.messenger != null)
                        c.messenger.send(Message.obtain(message));
                }
                catch (RemoteException ex) {
                    it.remove();
                }
            }
        }
    }

    /*
     * On start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /*
     * On bind
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

}
