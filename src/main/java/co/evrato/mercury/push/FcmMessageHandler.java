/*
 * Forwards every push message received through Firebase Cloud Messaging to the subclass. It hands
 * over a mutable HashMap copy of the message data and leaves all handling to onNotification.
 */
package co.evrato.mercury.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Hands the data of each push message to onNotification.
 */
public abstract class FcmMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        onNotification(new HashMap<String, String>(remoteMessage.getData()));
    }

    protected abstract void onNotification(HashMap<String, String> data);
}
