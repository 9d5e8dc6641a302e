// Stand-in for Crashlytics' Answers event log (not served here): it logs the event and sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "stand-in: share event");
    }
}
