/*
 * Shows the user's statistics (wins, games played, points) for one of two languages, with a flag
 * button for each. Every load, including the first from onCreateView, sends the same user-id
 * request to the my-game endpoint; the chosen language is kept in a field and used only when the
 * reply arrives, to pick the matching entry and highlight the flags. Error replies show a toast,
 * and network failures go to NetworkSingleton.errorResponse.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.Statistics;
import es.lannerio.verba7.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class MyGameFragment extends Fragment {
    private final ProgressDialog mProgressDialog = null;
    private TextView txtTotal = null;
    private TextView txtWins = null;
    private TextView txtPoints = null;
    private ImageButton mCatImageButton = null;
    private ImageButton mSpanishImageButton = null;
    /**
     * Language code of the last request, "1" or "2"; parseSuccess reads it to choose which entry
     * of the reply to show.
     */
    private String languageID = "";

    public static MyGameFragment newInstance() {
        MyGameFragment fragment = new MyGameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_game, container, false);

        txtPoints = view.findViewById(R.id.txtPoints);
        txtTotal = view.findViewById(R.id.txtTotal);
        txtWins = view.findViewById(R.id.txtWins);

        mSpanishImageButton = view.findViewById(R.id.imgBtnCast);
        mCatImageButton = view.findViewById(R.id.imgBtnCat);

        mCatImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveStatistics("1");
            }
        });

        mSpanishImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveStatistics("2");
            }
        });

        // Local variable, separate from the field; it only sets the first request's language from
        // the user's setting, "1" when getCatala is true and "2" otherwise.
        String languageID = "2";

        if (User.getInstance().getCatala()) {
            languageID = "1";
        }

        retrieveStatistics(languageID);

        return view;
    }

    private void retrieveStatistics(String languageID) {
        // Stored before the request so the asynchronous reply is matched against this language; a
        // later tap overwrites it, and the reply handled last then uses the newest value.
        this.languageID = languageID;
        Map<String, String> params = new HashMap<>();
        // The request carries only the user id, never the language; the reply holds entries for
        // every language and filtering happens in parseSuccess.
        params.put("id", User.getInstance().getUserId());
        CustomRequest jsObjRequest = new CustomRequest(NetworkSingleton.URL_MY_GAME, params, jsonObjectListener, errorListener);
        NetworkSingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    private final Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                // A non-null error_code marks a failed request; only replies without it are
                // parsed.
                if (!response.isNull("error_code")) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
                } else {
                    parseSuccess(response);
                }
            }
        }
    };

    private void parseSuccess(JSONObject response) {
        Timber.d(response.toString());

        ArrayList<Statistics> statistics = Statistics.statisticsFromJSON(response);

        // A null or empty list leaves the views unchanged.
        if (statistics != null && statistics.size() > 0) {
            for (Statistics stats : statistics) {
                if (stats.getLanguageID().equalsIgnoreCase(languageID)) {
                    // The selected language's flag gets the plain drawable and the other flag the
                    // "_clicat" one.
                    if (stats.getLanguageID().equalsIgnoreCase("1")) {
                        mCatImageButton.setBackgroundResource(R.drawable.bandera_catalana);
                        mSpanishImageButton.setBackgroundResource(R.drawable.bandera_espanyola_clicat);
                    } else if (stats.getLanguageID().equalsIgnoreCase("2")) {
                        mSpanishImageButton.setBackgroundResource(R.drawable.bandera_espanyola);
                        mCatImageButton.setBackgroundResource(R.drawable.bandera_catalana_clicat);
                    }

                    // Wins must have the form "a/b"; "3/10" shows "3" in red followed by plain
                    // "/10". Played games are formatted the same way below.
                    String wins = String.format("<font color='#BC2022'>%s</font>", stats.getWins().split("/")[0]);
                    wins += "/" + stats.getWins().split("/")[1];
                    txtWins.setText(Html.fromHtml(wins));

                    String played = String.format("<font color='#BC2022'>%s</font>", stats.getPlayedGames().split("/")[0]);
                    played += "/" + stats.getPlayedGames().split("/")[1];
                    txtTotal.setText(Html.fromHtml(played));

                    txtPoints.setText(stats.getPointsString());
                }
            }
        }
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkSingleton.errorResponse(error, getActivity(), mProgressDialog);
        }
    };
}
