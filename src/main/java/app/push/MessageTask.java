/*
 * Wraps a push message payload and its messaging service as a ServiceTask. execute hands the
 * payload to processBundle first and the service to processService second, both inherited, and
 * handleMessage only delegates to the base class.
 */
package app.push;

import android.os.Bundle;
import android.os.Message;

import app.config2.ServiceTask;

import com.dallania.firebase.MWCFirebaseMessagingService;

public class MessageTask extends ServiceTask {

    public final MWCFirebaseMessagingService service;
    public final Bundle payload;

    public MessageTask(MWCFirebaseMessagingService service, Bundle payload) {
        super();
        this.service = service;
        this.payload = payload;
    }

    @Override
    public void execute() {
        processBundle(payload);
        processService(service);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
