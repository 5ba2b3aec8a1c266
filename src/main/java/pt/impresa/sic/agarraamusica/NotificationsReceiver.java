/*
 * Turns incoming push message data into a system notification. The handler logs the data map,
 * reads its body, target and title entries, and, only while the app is in the background, posts a
 * notification. Tapping it opens MainActivity with those three values as extras under the same
 * keys.
 */
package pt.impresa.sic.agarraamusica;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import co.evrato.mercury.MLog;
import co.evrato.mercury.push.FcmMessageHandler;
import co.evrato.mercury.tools.AppTools;

import java.util.HashMap;

public class NotificationsReceiver extends FcmMessageHandler {


    public static final int MESSAGE_NOTIFICATION_ID = 256;
    public static final String EXTRA_MESSAGE = "body";
    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onNotification(HashMap<String, String> data) {

        // Logged at error level, so the full payload shows up even when lower log levels are
        // filtered out.
        MLog.e(NotificationsReceiver.class.getSimpleName(), "handleNotification data=" + data);

        showNotification(data);
    }

    private void showNotification(final HashMap<String, String> data) {

        String message;
        String target;
        String title;

        // Missing keys give null values rather than throwing, so the notification can have a null
        // title or text. The catch returns early only when the call itself fails, such as with a
        // null map.
        try {
            message = data.get(EXTRA_MESSAGE);
            target = data.get(EXTRA_TARGET);
            title = data.get(EXTRA_TITLE);
        }catch (Exception e){
            return;
        }

        // Only show a system notification while the app is in the background
        if (AppTools.isApplicationInBackground(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(EXTRA_MESSAGE, message);
            intent.putExtra(EXTRA_TARGET, target);
            intent.putExtra(EXTRA_TITLE, title);
            // A unique action makes each Intent differ under filterEquals. Each notification then
            // gets its own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting the extras of
            // the previous one that shares request code 0.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed ID means each new notification replaces the one still shown rather than
            // stacking. setAutoCancel removes it once tapped.
            notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
