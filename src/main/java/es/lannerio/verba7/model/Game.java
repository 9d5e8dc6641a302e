/*
 * Holds one game's fields as parsed from JSON and converts them back to JSON. gameFromJSON reads
 * the full description, either bare or wrapped under a "game" key, and gamesFromJSON applies it to
 * each element of a "games" array. gameSummaryFromJSON reads only the response, participant
 * counts, position and points. toJSONString writes every field under the same keys the parsers
 * read, and startGameTimestamp turns the stored start text into epoch milliseconds. JSON failures
 * are logged through Timber rather than thrown, so callers get partial, empty or null results
 * instead of exceptions.
 */
package es.lannerio.verba7.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Game {

    /**
     * These JSON keys are shared by the parsers and toJSONString, so renaming one changes both
     * what is read and what is written.
     */
    private static final String GAMEID = "id";
    private static final String LANGUAGEID = "language_id";
    private static final String QUESTION = "question";
    private static final String SECONDSTOSTART = "seconds_start_at";
    private static final String STARTAT = "start_at";
    private static final String SECONDSTOEND = "seconds_end_at";
    private static final String RESPONSE = "response";

    private static final String POINTS = "points";
    private static final String POSITION = "position";

    private static final String RESOLVED = "resolved";

    private static final String TOTALPARTICIPANTS = "total_participants";
    private static final String OKPARTICIPANTS = "ok_participants";
    private static final String KOPARTICIPANTS = "ko_participants";

    private static final String ERROR_CODE = "error_code";
    private static final String INTENTS = "intents";

    private static final String KEY_GAME = "game";


    /**
     * startAt keeps the raw text, and startGameTimestamp parses it again on each call.
     */
    private String startAt;
    private String question;
    private String response;

    private Integer gameID;
    private Integer languageID;
    private Integer intents;

    private Integer totalParticipants;
    private Integer okParticipants;
    private Integer koParticipants;
    private Integer secondsToEnd;
    private Integer secondsToStart;
    private Boolean resolved;

    private Integer position;
    private Integer points;

    public Boolean getResolved() {
        return resolved;
    }

    public Integer getGameID() {
        return this.gameID;
    }

    public Integer getPoints() {
        return this.points;
    }

    public Integer getPosition() {
        return this.position;
    }

    public Integer getTotalParticipants() {
        return this.totalParticipants;
    }

    public Integer getOkParticipants() {
        return this.okParticipants;
    }

    public Integer getKoParticipants() {
        return this.koParticipants;
    }

    public Integer getLanguageID() {
        return languageID;
    }

    public Integer getIntents() {
        return intents;
    }

    public String getResponse() {
        return response;
    }

    public String getQuestion() {
        return question;
    }

    public Integer getSecondsToStart() {
        return secondsToStart;
    }

    public Integer getSecondsToEnd() {
        return secondsToEnd;
    }

    public void setIntents(Integer intents) {
        this.intents = intents;
    }


    /**
     * These setters overwrite the parsed values, and toJSONString writes whatever value is
     * current.
     */
    public void setSecondsToStart(Integer seconds) {
        this.secondsToStart = seconds;
    }

    public void setSecondsToEnd(Integer seconds) {
        this.secondsToEnd = seconds;
    }

    /**
     * Fills only the response and result fields, and the rest stay null. Each count is accepted as
     * a JSON integer or as numeric text: "12" becomes 12, non-numeric text such as "n/a" becomes
     * 0, and any other type (for example 3.5) leaves the field null. A missing key also leaves it
     * null, so callers must tell null apart from 0.
     */
    public static Game gameSummaryFromJSON(JSONObject object) {
        Game game = new Game();

        try {
            if (!object.isNull(Game.RESPONSE)) {
                game.response = object.getString(Game.RESPONSE);
            }

            if (!object.isNull(Game.TOTALPARTICIPANTS)) {
                // The runtime type decides the parsing path, and the same pattern repeats for the
                // four fields below.
                if (object.get(TOTALPARTICIPANTS) instanceof Integer == true)
                    game.totalParticipants = object.getInt(Game.TOTALPARTICIPANTS);
                else if (object.get(TOTALPARTICIPANTS) instanceof String == true) {
                    try {
                        game.totalParticipants = Integer.parseInt(object.getString(Game.TOTALPARTICIPANTS));
                    } catch (NumberFormatException e) {
                        // Unparseable text maps to 0 instead of aborting the whole summary.
                        game.totalParticipants = 0;
                    }
                }
            }

            if (!object.isNull(Game.OKPARTICIPANTS)) {
                if (object.get(Game.OKPARTICIPANTS) instanceof Integer == true) {
                    game.okParticipants = object.getInt(Game.OKPARTICIPANTS);
                } else if (object.get(OKPARTICIPANTS) instanceof String == true) {
                    try {
                        game.okParticipants = Integer.parseInt(object.getString(Game.OKPARTICIPANTS));
                    } catch (NumberFormatException e) {
                        game.okParticipants = 0;
                    }
                }
            }

            if (!object.isNull(Game.KOPARTICIPANTS)) {
                if (object.get(Game.KOPARTICIPANTS) instanceof Integer == true) {
                    game.koParticipants = object.getInt(Game.KOPARTICIPANTS);
                } else if (object.get(Game.KOPARTICIPANTS) instanceof String == true) {
                    try {
                        game.koParticipants = Integer.parseInt(object.getString(Game.KOPARTICIPANTS));
                    } catch (NumberFormatException e) {
                        game.koParticipants = 0;
                    }
                }
            }

            if (!object.isNull(Game.POSITION)) {
                if (object.get(Game.POSITION) instanceof Integer == true) {
                    game.position = object.getInt(Game.POSITION);
                } else if (object.get(Game.POSITION) instanceof String == true) {
                    try {
                        game.position = Integer.parseInt(object.getString(Game.POSITION));
                    } catch (NumberFormatException e) {
                        game.position = 0;
                    }
                }
            }

            if (!object.isNull(Game.POINTS)) {
                if (object.get(Game.POINTS) instanceof Integer == true) {
                    game.points = object.getInt(Game.POINTS);
                } else if (object.get(Game.POINTS) instanceof String == true) {
                    try {
                        game.points = Integer.parseInt(object.getString(Game.POINTS));
                    } catch (NumberFormatException e) {
                        game.points = 0;
                    }
                }

            }

        } catch (JSONException e) {
            // A JSON failure stops parsing at that field, and the fields set before it are kept in
            // the returned object.
            Timber.e(e);
        }
        return game;

    }


    /**
     * Returns null when the object carries a non-null error_code, so an error reply yields no
     * Game. Otherwise the fields are read from the nested "game" object if present, else from the
     * object itself.
     */
    public static Game gameFromJSON(JSONObject object) {
        Game game = null;

        try {
            if (object.isNull(Game.ERROR_CODE)) {
                game = new Game();
                // Reassigning object makes every read below use the inner object; error_code was
                // checked on the outer one before this.
                if (!object.isNull(Game.KEY_GAME))
                    object = object.getJSONObject(KEY_GAME);

                if (!object.isNull(Game.GAMEID)) {
                    game.gameID = object.getInt(Game.GAMEID);
                }

                if (!object.isNull(Game.QUESTION)) {
                    game.question = object.getString(Game.QUESTION);
                }

                if (!object.isNull(Game.LANGUAGEID)) {
                    game.languageID = object.getInt(Game.LANGUAGEID);
                }

                if (!object.isNull(Game.SECONDSTOSTART)) {
                    game.secondsToStart = object.getInt(Game.SECONDSTOSTART);
                }

                if (!object.isNull(Game.SECONDSTOEND)) {
                    game.secondsToEnd = object.getInt(Game.SECONDSTOEND);
                }

                // resolved takes 1 as true and any other integer as false, or a JSON boolean as it
                // is. A missing key gives false, while a value of another type, such as text,
                // leaves it null.
                if (!object.isNull(Game.RESOLVED)) {

                    if (object.get(Game.RESOLVED).getClass().equals(Integer.class)) {
                        if (object.getInt(Game.RESOLVED) == 1)
                            game.resolved = true;
                        else
                            game.resolved = false;
                    } else if (object.get(Game.RESOLVED).getClass().equals(Boolean.class)) {
                        game.resolved = object.getBoolean(Game.RESOLVED);
                    }

                }else{
                    game.resolved = false;
                }

                if (!object.isNull(Game.STARTAT)) {
                    game.startAt = object.getString(Game.STARTAT);
                }

                if (!object.isNull(Game.RESPONSE)) {
                    game.response = object.getString(Game.RESPONSE);
                }

                if (!object.isNull(Game.INTENTS)) {
                    game.intents = object.getInt(Game.INTENTS);
                }
            }

        } catch (JSONException e) {
            // Any JSON failure discards the partly built game, so callers get either a fully read
            // game or null.
            game = null;
            Timber.e(e);
        }

        return game;
    }

    /**
     * Collects one entry per element of the "games" array, in array order. An element with an
     * error_code adds null to the list. A missing array gives an empty list, and a failure stops
     * the loop and returns the games collected so far.
     */
    public static ArrayList<Game> gamesFromJSON(JSONObject games) {

        ArrayList<Game> gameArray = new ArrayList<Game>();

        try {
            if (!games.isNull("games")) {
                JSONArray theGames = games.getJSONArray("games");

                for (int i = 0; i < theGames.length(); i++) {
                    JSONObject gameJSON = theGames.getJSONObject(i);
                    Game game = Game.gameFromJSON(gameJSON);
                    gameArray.add(game);
                }
            }
        } catch (JSONException e) {
            Timber.e(e);
        }

        return gameArray;
    }


    /**
     * Parses startAt as "yyyy-MM-dd HH:mm:ss" in the default time zone and returns milliseconds
     * since the epoch. A null or unparseable start time is caught and yields 0, so 0 means no
     * usable time.
     */
    public long startGameTimestamp(){
        long timestamp = 0;
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", new Locale("es"));
        try {
            Date date = df.parse(this.startAt);
            timestamp = (date!=null) ? date.getTime() : 0;
        }
        catch (Exception e){
            Timber.e(e);
        }

        return timestamp;

    }


    /**
     * Writes every field, including the summary fields, under the keys the parsers read, so
     * gameFromJSON can rebuild the description fields and gameSummaryFromJSON the result fields
     * from the same text. Null fields are left out because put with a null value drops the key.
     * Returns null only if a put fails.
     */
    public String toJSONString(){

        JSONObject object = new JSONObject();
        String string = null;

        try {
            object.put(GAMEID, this.gameID);
            object.put(LANGUAGEID, this.languageID);
            object.put(QUESTION, this.question);
            object.put(RESPONSE, this.response);
            object.put(SECONDSTOSTART, this.secondsToStart);
            object.put(SECONDSTOEND, this.secondsToEnd);
            object.put(STARTAT, this.startAt);
            // resolved is written as a JSON boolean, which gameFromJSON reads back through its
            // Boolean branch.
            object.put(RESOLVED, this.resolved);
            object.put(POSITION, this.position);
            object.put(POINTS, this.points);
            object.put(TOTALPARTICIPANTS, this.totalParticipants);
            object.put(OKPARTICIPANTS, this.okParticipants);
            object.put(KOPARTICIPANTS, this.koParticipants);
            object.put(INTENTS, this.intents);

            string = object.toString();

        } catch (JSONException e) {
            Timber.e(e);
        }

        return string;

    }

}
