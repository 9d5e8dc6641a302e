/*
 * Wraps one solitaire reply, parsed in the constructor: an id from the "solitarie" object, status
 * and hits text from "result", and a Game built by Game.gameFromJSON from "game". Each part is
 * optional and leaves its field null when absent.
 */
package es.lannerio.verba7.model;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SolitaireGame {

    private Game game;
    private String solitaireID;

    private String status;
    private String hits;


    public Game getGame(){
        return game;
    }

    public String getHits(){
        return hits;
    }

    public String getSolitaireID(){
        return solitaireID;
    }

    public String getStatus(){
        return status;
    }


    public SolitaireGame(JSONObject object){

        try{

            if ( object.isNull("solitarie") != true &&
                    object.getJSONObject("solitarie").isNull("id") != true )
                this.solitaireID = object.getJSONObject("solitarie").getString("id");


            if ( object.isNull("result") != true ) {
                JSONObject obj = object.getJSONObject("result");

                if ( obj.isNull("status") != true ){
                    this.status = obj.getString("status");
                }

                if ( obj.isNull("hits") != true ) {
                    this.hits = obj.getString("hits");
                }
            }

            // game can still end up null here when the nested object has an error_code or fails to
            // parse.
            if ( object.isNull("game") != true ) {
                this.game = Game.gameFromJSON(object.getJSONObject("game"));
            }


        } catch (JSONException e) {
            // A JSON failure stops parsing, and the parts read before it stay set.
            Timber.e(e);
        }

    }
}
