/*
 * Registers the device's OneSignal player id with the app's server, once per change of that id.
 * init configures the OneSignal SDK; register reads the subscription state it holds and compares
 * the player id with the last one stored in this class's own preferences file. When they differ,
 * it posts the player id with the app user id, platform and version name, and the new id is stored
 * only after a reply with a "result" field. A failed or rejected post therefore leaves the old id
 * stored, and the next register call tries again.
 */
package es.lannerio.verba7.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.onesignal.OneSignal;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public final class PushNotificationController {

    /**
     * Key under which the last player id accepted by the server is kept.
     */
    private static final String PROPERTY_USER_ID = "user_id";

    private PushNotificationController() {

    }

    /**
     * Suppresses OneSignal's own display while the app is in the foreground and keeps the
     * subscription when the user turns notifications off.
     */
    public static void init(Context context) {
        OneSignal.startInit(context)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .init();
    }

    public static void register(final Context context) {
        final String userId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        // Not subscribed yet: nothing to register until the next call.
        if (userId == null) {
            return;
        }
        // getUserId returns "" when nothing is stored, so the first subscribed call always
        // registers; later calls send nothing until the player id changes.
        boolean userIdsAreEqual = userId.equals(PushNotificationController.getUserId(context));
        if (!userIdsAreEqual) {
            String appVersion;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // This placeholder is sent as the version when the package lookup fails.
                appVersion = "No disponible";
                Timber.e(e);
            }

            Map<String, String> params = new HashMap<>();
            params.put("id", User.getInstance().getUserId());
            params.put("player_id", userId);
            params.put("device", "android");
            params.put("versio", appVersion);

            CustomRequest jsonRequest = new CustomRequest("onesignal/update/", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Timber.d("DeviceToken updated!");
                    // The id is saved only when the reply has a non-null "result"; any other
                    // reply, or an error, leaves the stored id unchanged, so the next register
                    // call retries.
                    if (!response.isNull("result")) {
                        PushNotificationController.storeUserId(context, userId);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.e(error);
                        }
                    });
            NetworkSingleton.getInstance(context).addToRequestQueue(jsonRequest);
        }
    }

    /**
     * The preferences file is named after this class. The version code is only logged, and
     * getAppVersion throws a RuntimeException if the package cannot be found.
     */
    private static void storeUserId(Context context, String user_id) {

        int appVersion = getAppVersion(context);
        Timber.d("Saving user_id on app version %s", appVersion);

        SharedPreferences prefs =
                context.getSharedPreferences(PushNotificationController.class.getSimpleName(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_ID, user_id);
        editor.commit();
    }

    private static String getUserId(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PushNotificationController.class.getSimpleName(),
                        Context.MODE_PRIVATE);
        return prefs.getString(PROPERTY_USER_ID, "");
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
