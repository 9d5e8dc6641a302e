// Stand-in for the OneSignal 3 push SDK (not served here). The subscription id is made on the device
// at the first init and kept in preferences across starts; no push is ever received.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None }

    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState();
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            userId = prefs.getString("player_id", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("player_id", userId).commit();
            }
        }
    }

    public static class OSPermissionSubscriptionState {
        public OSSubscriptionState getSubscriptionStatus() {
            return new OSSubscriptionState();
        }
    }

    public static class OSSubscriptionState {
        public String getUserId() {
            return userId;
        }
    }
}
