/*
 * Holds one set of player statistics, optionally tied to a language id, parsed from JSON and
 * written back. statisticFromJSON reads one object and is used both by Player for its nested stats
 * and by statisticsFromJSON for each element of a "stats" array. statisticToJSON writes the fields
 * back, and getPointsString formats the points for display.
 */
package es.lannerio.verba7.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Statistics {

    private static final String ATTEMPTLENGTH = "participations_length";
    private static final String TOTALGAMES = "total_games";
    private static final String WINSLENGTH = "wins_length";
    private static final String PLAYEDGAMES = "participations";
    private static final String WINS = "wins";
    private static final String ATTEMPTS = "intents";
    private static final String POINTS = "points";
    private static final String LANGUAGEID = "language_id";
    private static final String STATS = "stats";

    /**
     * This is public so other code may rely on it, and getPointsString uses it as the number of
     * trailing digits placed after the dot.
     */
    public static final int MAX_LENGTH = 3;

    private Integer attemptLength;
    private Integer totalGames;
    private Integer winsLength;
    /**
     * playedGames and wins are kept as received text, while the other counters are integers.
     */
    private String playedGames;
    private String wins;
    private Integer points;
    private String languageID;


    public String getPlayedGames() {
        return this.playedGames;
    }

    public String getWins() {
        return this.wins;
    }

    public Integer getPoints() {
        return this.points;
    }

    public String getLanguageID() {
        return this.languageID;
    }

    /**
     * Each key is optional and leaves its field null when missing or null. A failure is logged and
     * the partly filled object is returned.
     */
    static Statistics statisticFromJSON(JSONObject object) {

        Statistics stats = new Statistics();

        try {

            if (!object.isNull(Statistics.ATTEMPTLENGTH))
                stats.attemptLength = object.getInt(Statistics.ATTEMPTLENGTH);

            if (!object.isNull(Statistics.TOTALGAMES))
                stats.totalGames = object.getInt(TOTALGAMES);

            if (!object.isNull(Statistics.WINSLENGTH))
                stats.winsLength = object.getInt(WINSLENGTH);

            if (!object.isNull(Statistics.PLAYEDGAMES))
                stats.playedGames = object.getString(PLAYEDGAMES);

            if (!object.isNull(Statistics.WINS))
                stats.wins = object.getString(WINS);

            if (!object.isNull(Statistics.POINTS))
                stats.points = object.getInt(POINTS);

            if (!object.isNull(Statistics.LANGUAGEID))
                stats.languageID = object.getString(LANGUAGEID);

        } catch (JSONException e) {
            Timber.e(e);
        }

        return stats;
    }

    /**
     * Returns one Statistics per element of the "stats" array, in order. A missing array gives an
     * empty list, and a failure returns the entries parsed so far.
     */
    public static ArrayList<Statistics> statisticsFromJSON(JSONObject object){
        ArrayList<Statistics> statsArray = new ArrayList<>();

        if (!object.isNull(Statistics.STATS)) {

            try {
                JSONArray array = object.getJSONArray(Statistics.STATS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject stats = array.getJSONObject(i);
                    Statistics statistics = Statistics.statisticFromJSON(stats);
                    statsArray.add(statistics);
                }
            }catch(JSONException e){
                Timber.e(e);
            }
        }

        return statsArray;
    }


    /**
     * Writes the fields under the keys statisticFromJSON reads, plus an intents key. Null fields
     * are omitted because put with a null value drops the key.
     */
    JSONObject statisticToJSON(){

        JSONObject statsObject = new JSONObject();

        try{
            statsObject.put(Statistics.ATTEMPTLENGTH, this.attemptLength);
            statsObject.put(Statistics.TOTALGAMES, this.totalGames);
            statsObject.put(Statistics.WINSLENGTH, this.winsLength);
            statsObject.put(Statistics.PLAYEDGAMES, this.playedGames);
            statsObject.put(Statistics.WINS, this.wins);
            statsObject.put(Statistics.ATTEMPTS, this.attemptLength);
            statsObject.put(Statistics.POINTS, this.points);
            statsObject.put(Statistics.LANGUAGEID, this.languageID);

        }catch(JSONException e){
            Timber.e(e);
        }
        return statsObject;
    }


    /**
     * Inserts one dot before the last three digits. For example, 4500 gives "4.500", 1234567 gives
     * "1234.567", and 999 stays "999". Missing points show as "0".
     */
    public String getPointsString(){

        String pointsString = String.valueOf(this.points == null ? 0 : this.points);

        // insert a thousands separator before the last three digits
        if ( pointsString.length() > MAX_LENGTH){
            pointsString = pointsString.substring(0, pointsString.length()-MAX_LENGTH) + "." + pointsString.substring(pointsString.length()-MAX_LENGTH);
        }

        return pointsString;
    }
}
