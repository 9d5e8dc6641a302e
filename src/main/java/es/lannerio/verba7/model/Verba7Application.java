package es.lannerio.verba7.model;

import android.app.Application;

import es.lannerio.verba7.helpers.LanguageManager;
import es.lannerio.verba7.notifications.PushNotificationController;

import java.util.Locale;

/**
 * Application class. Brings back the stored user, applies the language and starts push on every
 * start, and keeps the app-wide state that the screens and the notification receivers share.
 */
public class Verba7Application extends Application {

    private static boolean activityVisible = false;
    // No tab is chosen before MainActivity's first resetButtons.
    private static Integer position = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        User.retrieveUser(this);
        LanguageManager.setDefaultLanguage(this);
        PushNotificationController.init(this);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static Integer getPosition() {
        return position;
    }

    public static void setPosition(int newPosition) {
        position = newPosition;
    }

    /**
     * Formats seconds as "HH:MM:SS"; 427 gives "00:07:07". Negative values count as 0.
     */
    public static String parsedSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
    }
}
