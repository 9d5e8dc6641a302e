/*
 * Schedules the wake-up alarm that later broadcasts to the Catalan or Spanish notification
 * receiver.
 */
package es.lannerio.verba7.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationController {

    private Context mContext = null;
    // The alarm fires this many milliseconds before the requested time
    private static final int NOTIFICATION_ADVANCE_MILLIS = 7000;

    public LocalNotificationController(Context context) {
        mContext = context;
    }

    /**
     * timeToNotification is wall-clock epoch milliseconds; a request for 1,000,000 fires at
     * 993,000. Does nothing without a context.
     */
    public void setupNotification(long timeToNotification, int languageId) {

        if (mContext != null) {
            Intent intent = new Intent();
            if (languageId == 1) {
                intent.setClass(mContext, CatalanLocalNotificationReceiver.class);
            } else if (languageId == 2) {
                intent.setClass(mContext, SpanishLocalNotificationReceiver.class);
            }
            intent.putExtra("languageId", languageId);
            // Intents for different receiver classes yield distinct PendingIntents, so each
            // language keeps its own alarm, while a repeat call for the same language replaces its
            // earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, timeToNotification - NOTIFICATION_ADVANCE_MILLIS, pendingIntent);
        }
    }
}
