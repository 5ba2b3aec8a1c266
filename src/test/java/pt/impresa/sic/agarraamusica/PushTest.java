/*
 * Robolectric tests of push: a launch with Play services available starts
 * FcmRegistrationIntentService, which registers the device token as an SNS endpoint on
 * StandInServer and subscribes it to the topic; and NotificationsReceiver, which posts a message
 * only when the app process is not in the foreground. StandInServer's endpoints map each ARN to
 * its attributes, while subscriptions and requests record what reached it.
 */
package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.app.*;
import android.content.*;

import co.evrato.mercury.push.*;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class PushTest {

    @Test
    public void deviceTokenIsRegisteredAtSnsAndSubscribedToTheTopic() throws Exception {
        // Without this the launch starts no registration service.
        PlayServicesShadow.available = true;
        Intent registration = shadowOf(launch().get()).getNextStartedService();
        assertEquals(FcmRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        register(registration);
        String token = FirebaseInstanceId.getInstance().getToken();
        String arn = endpointOf(token);
        assertEquals("true", StandInServer.endpoints.get(arn).get("Enabled"));
        assertTrue(subscribed(arn));

        // The endpoint is there already, under other attributes: its ARN is taken from SNS's error.
        StandInServer.endpoints.get(arn).put("CustomUserData", "old");
        // Re-registering must reuse the ARN, keep a single endpoint, enable it again and subscribe
        // it again.
        StandInServer.endpoints.get(arn).put("Enabled", "false");
        StandInServer.subscriptions.clear();
        register(registration);
        assertEquals(arn, endpointOf(token));
        assertEquals(1, StandInServer.endpoints.size());
        assertEquals("true", StandInServer.endpoints.get(arn).get("Enabled"));
        assertTrue(subscribed(arn));

        StandInServer.subscriptions.clear();
        // Starting FcmFirebaseListener starts the registration service again.
        Robolectric.buildService(FcmFirebaseListener.class).create().startCommand(0, 1);
        register(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(subscribed(arn));

        int requests = StandInServer.requests.size();
        // With this region no request reaches StandInServer.
        register(registration.putExtra(FcmRegistrationIntentService.KEY_SNS_REGION, "nowhere-1"));
        assertEquals(requests, StandInServer.requests.size());
    }

    @Test
    public void pushMessageIsShownOnlyWhileTheAppIsInTheBackground() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A foreground process gets no notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Intent push = new Intent().putExtra("title", "New song").putExtra("body", "Listen now").putExtra("target", "quiz");
        Robolectric.buildService(NotificationsReceiver.class, push).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());

        // Once cached, the message is posted with the push's title and body, and tapping it opens
        // MainActivity with the push extras.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Robolectric.buildService(NotificationsReceiver.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(NotificationsReceiver.MESSAGE_NOTIFICATION_ID);
        assertEquals("New song", shadowOf(shown).getContentTitle().toString());
        assertEquals("Listen now", shadowOf(shown).getContentText().toString());
        assertEquals(app.getColor(R.color.colorPrimary), shown.color);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("quiz", opens.getStringExtra("target"));
        assertEquals("Listen now", opens.getStringExtra("body"));
    }

    private static void register(Intent intent) {
        // handleIntent runs onHandleIntent at once on this thread, so the requests are done when
        // it returns.
        Robolectric.buildIntentService(FcmRegistrationIntentService.class, intent).create().handleIntent();
    }

    private static String endpointOf(String token) {
        // Finds the endpoint by its Token attribute; null if none.
        for (String arn : StandInServer.endpoints.keySet()) {
            if (token.equals(StandInServer.endpoints.get(arn).get("Token"))) return arn;
        }
        return null;
    }

    private static boolean subscribed(String endpointArn) {
        // A subscription counts only if its stored array is exactly the topic ARN, the application
        // protocol and this endpoint's ARN.
        return StandInServer.subscriptions.values().stream().anyMatch(s -> Arrays.equals(s,
                new String[]{"arn:aws:sns:eu-west-1:000000000000:music-all", "application", endpointArn}));
    }
}
