package es.lannerio.verba7.helpers;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Helper to log custom events in Analytics
 */
public final class AnalyticsManager {

    public static final String PREVIOUS_GAME_ANSWER = "joc_anterior_resposta";
    public static final String PREVIOUS_GAME = "joc_anterior";
    public static final String RANKING_GENERAL = "ranking_general";
    public static final String RANKING_POBLACIO = "ranking_poblacio";

    private AnalyticsManager() {
    }

    /**
     * Custom event log
     *
     * @param event  id event
     * @param params event params
     */
    public static void logEvent(String event, HashMap<String, String> params) {
        // A null map logs the event through the single-argument overload, so callers may pass null
        // when the event has no parameters.
        if (params == null) {
            FlurryAgent.logEvent(event);
        } else {
            FlurryAgent.logEvent(event, params);
        }
    }

}
