/*
 * Shows a question and its answer fetched for one language, along with a language-specific image
 * chosen from the id given to newInstance. The request is sent from onCreateView with the user id
 * and language id, and the reply fills both text views through Game.gameFromJSON. The button logs
 * an analytics event tagged with the language and then hides itself, and the image button replaces
 * this screen with the game screen.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.helpers.AnalyticsManager;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PreviousGameFragment extends Fragment {
    private static final String ARG_LANGUAGE_ID = "language_id";
    /**
     * Set from the arguments in onCreate; 1 selects the "ca" variants, and any other value selects
     * "es".
     */
    private Integer languageID = null;
    private TextView textView = null;
    private TextView answer = null;
    private Button button = null;
    private final ProgressDialog mProgressDialog = null;
    private Game game = null;

    public static PreviousGameFragment newInstance(int languageID) {
        PreviousGameFragment fragment = new PreviousGameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LANGUAGE_ID, languageID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            languageID = getArguments().getInt(ARG_LANGUAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_previous_game, container, false);

        textView = view.findViewById(R.id.textView);
        answer = view.findViewById(R.id.answer);

        ImageView imageView = view.findViewById(R.id.imageView);

        button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                String languageString = "es";

                // The analytics parameter uses "ca" for language 1 and "es" otherwise, following
                // the same split as the image below.
                if (languageID == 1) {
                    languageString = "ca";
                }

                params.put("llengua", languageString);
                AnalyticsManager.logEvent(AnalyticsManager.PREVIOUS_GAME_ANSWER, params);

                // Hiding the button means the event can be logged only once per view.
                button.setVisibility(View.INVISIBLE);
            }
        });

        view.findViewById(R.id.imgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the container id owned by the hosting activity to swap this screen for a
                // new game screen.
                getFragmentManager().beginTransaction().replace(R.id.container, GameFragment.newInstance()).commit();
            }
        });

        if (languageID == 1) {
            imageView.setImageResource(R.drawable.ant_ca);
        } else {
            imageView.setImageResource(R.drawable.ant_es);
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", User.getInstance().getUserId());
        // Sent as text, e.g. language 1 becomes "1".
        params.put("language_id", String.valueOf(languageID));
        CustomRequest jsObjRequest = new CustomRequest(NetworkSingleton.URL_PREVIOUS_GAMES, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The parsed game is stored in the field and its question and answer are shown as
                // soon as the reply arrives.
                game = Game.gameFromJSON(response);

                textView.setText(game.getQuestion());
                answer.setText(game.getResponse());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                NetworkSingleton.errorResponse(err, getActivity(), mProgressDialog);
            }
        });

        NetworkSingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

        return view;
    }
}
