/*
 * Splits a flat "ranking" array into the current user's entry and three lists of players, using
 * entries with negative positions as section markers. Entries are visited in order, and each
 * player goes to the section opened by the last marker seen.
 */
package es.lannerio.verba7.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Ranking {

    private static final String KEY_RANKING = "ranking";
    /**
     * Marker positions: -2 opens the top section, -1 opens first the middle and then the bottom
     * section, and -4 is the starting section that holds the user.
     */
    private static final int TOP_SEPARATOR = -2;
    private static final int USER_SECTION = -4;


    private Player user;
    private ArrayList<Player> topPlayers;
    private ArrayList<Player> midPlayers;
    private ArrayList<Player> botPlayers;

    public Player getUser(){
        return this.user;
    }

    public ArrayList<Player> getTopPlayers(){
        return this.topPlayers;
    }


    public ArrayList<Player> getMidPlayers(){
        return this.midPlayers;
    }

    public ArrayList<Player> getBotPlayers(){
        return this.botPlayers;
    }

    public static Ranking rankingFromJSON(JSONObject object){
        Ranking ranking = new Ranking();
        ranking.topPlayers = new ArrayList<>();
        ranking.midPlayers = new ArrayList<>();
        ranking.botPlayers = new ArrayList<>();

        try{
            if ( !object.isNull(KEY_RANKING)) {
                JSONArray rank = object.getJSONArray(Ranking.KEY_RANKING);
                // Before any marker the section is the user's, so a leading entry becomes the
                // user, and a later one in that section replaces it.
                Integer separator = Ranking.USER_SECTION;
                int middleSectionSeparators = 0;

                for (int i = 0; i < rank.length(); i++) {
                    JSONObject playerJSON = rank.getJSONObject(i);

                    // Entries without a position are skipped entirely.
                    if ( !playerJSON.isNull("position") ) {
                        final Integer position = playerJSON.getInt("position");

                        // negative positions are section separators
                        if (position < 0)
                            separator = position;

                        if (position == -1)
                            middleSectionSeparators++;

                        Player player = Player.playerFromJSON(playerJSON);

                        // Other sections keep only positive positions, so marker entries are
                        // dropped. Example: positions 5, -2, 1, 2, -1, 40, -1, 98 give user 5, top
                        // 1 and 2, middle 40 and bottom 98. After a third -1 marker, later players
                        // go into no list.
                        if (separator == Ranking.USER_SECTION) {
                            ranking.user = player;
                        } else if (separator == Ranking.TOP_SEPARATOR && position > 0) {
                            ranking.topPlayers.add(player);
                        } else if (separator == -1 && position > 0) {
                            if (middleSectionSeparators == 1)
                                ranking.midPlayers.add(player);
                            else if (middleSectionSeparators == 2)
                                ranking.botPlayers.add(player);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            Timber.e(e);
        }

        return ranking;
    }

}
