/*
 * Represents one ranked player parsed from a JSON entry, with optional nested statistics.
 * playerFromJSON is package-private and is called by Ranking.rankingFromJSON, and it hands the
 * "stats" object to Statistics. showStatistics turns those statistics into a three-line text.
 */
package es.lannerio.verba7.model;

import android.content.Context;

import es.lannerio.verba7.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Player {

    private static final String USERNAME = "username";
    private static final String POINTS = "points";
    private static final String CITY = "city";
    private static final String POSITION = "position";
    private static final String ID = "id";
    private static final String STATS = "stats";


    private String username;
    /**
     * points stays as the received text, unlike position and id, which are read as integers.
     */
    private String points;
    private String city;
    private Integer position;
    private Integer id;
    private Statistics statistics;


    public String getUsername() {
        return this.username;
    }

    public String getPoints() {
        return this.points;
    }

    public String getCity() {
        return this.city;
    }

    public Integer getPosition() {
        return this.position;
    }

    public Integer getId() {
        return this.id;
    }


    private void setStatistics(Statistics stats) {
        this.statistics = stats;
    }


    /**
     * Builds three "label: value" lines for played games, wins and points, with labels from string
     * resources and formatting done with a Spanish locale. Returns an empty string when no stats
     * were parsed.
     */
    public String showStatistics(Context context) {

        String statsString = "";

        if (this.statistics != null) {
            statsString = String.format(new Locale("es"), "%s: %s\n%s: %s\n%s: %d", context.getString(R.string.MyGame1), this.statistics.getPlayedGames(), context.getString(R.string.MyGame2), this.statistics.getWins(), context.getString(R.string.MyGame3), this.statistics.getPoints());
        }

        return statsString;
    }


    /**
     * Each key is optional and leaves its field null when missing. A JSON failure is logged and
     * the player built so far is returned, which may lack later fields such as stats.
     */
    static Player playerFromJSON(JSONObject object) {

        Player player = new Player();

        try {
            if (!object.isNull(Player.USERNAME)) {
                player.username = object.getString(USERNAME);
            }

            if (!object.isNull(Player.POINTS)) {
                player.points = object.getString(POINTS);
            }

            if (!object.isNull(Player.CITY)) {
                player.city = object.getString(CITY);
            }

            if (!object.isNull(Player.POSITION)) {
                player.position = object.getInt(POSITION);
            }

            if (!object.isNull(Player.ID)) {
                player.id = object.getInt(ID);
            }

            if (!object.isNull(Player.STATS)) {
                player.setStatistics(Statistics.statisticFromJSON(object.getJSONObject(STATS)));
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        return player;
    }
}
