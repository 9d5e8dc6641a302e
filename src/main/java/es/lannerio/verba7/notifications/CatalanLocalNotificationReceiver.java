/*
 * Turns the Catalan reminder alarm into a status-bar notification that opens MainActivity when
 * tapped, and may also pop up an in-app alert. It is the broadcast target
 * LocalNotificationController picks for language 1.
 */
package es.lannerio.verba7.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import es.lannerio.verba7.MainActivity;
import es.lannerio.verba7.R;
import es.lannerio.verba7.alert.ActiveGameAlert;
import es.lannerio.verba7.model.Verba7Application;

public class CatalanLocalNotificationReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Falls back to 1, the Catalan language id, if the extra is missing; the value doubles as
        // the notification id.
        int languageId = intent.getIntExtra("languageId", 1);
        Intent i = new Intent(context, MainActivity.class);
        // Request code 0 with no flags reuses any existing PendingIntent for MainActivity, which
        // the Spanish receiver builds identically.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_onesignal_large_icon_default);

        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(bitmap)
                .setContentTitle("Verba7")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText("Enigma actiu!");

        mBuilder.setContentIntent(contentIntent);
        // Using the language id as the notification id means a new Catalan reminder replaces the
        // previous one but leaves a Spanish one showing.
        mNotificationManager.notify(languageId, mBuilder.build());

        // Also raises ActiveGameAlert over the app while it is visible, except on the game tab.
        // NEW_TASK is required to start an activity from a receiver context.
        if (Verba7Application.isActivityVisible() && Verba7Application.getPosition().intValue() != MainActivity.POSITION_GAME) {
            Intent alert = new Intent(context, ActiveGameAlert.class);
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alert);
        }
    }
}
