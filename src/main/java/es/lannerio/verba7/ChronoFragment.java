/*
 * Shows a countdown to a game's start and routes the user onward when it is tapped. newInstance
 * stores the game as JSON in the arguments and onCreate rebuilds it, so it survives fragment
 * re-creation. onCreateView binds the digit views, flag, alert and click handlers only when a game
 * was rebuilt; otherwise the layout stays inert. A caller then drives the display through
 * setChrono, which also keeps the not-published alert's seconds in step, and can toggle visibility
 * with hide and show.
 */
package es.lannerio.verba7;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.lannerio.verba7.alert.NotPublishedAlert;
import es.lannerio.verba7.helpers.AnalyticsManager;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.Verba7Application;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChronoFragment extends Fragment {
    /**
     * Offsets counted back from the end of the formatted time string, one per digit view; offsets
     * 3 and 6 are never read.
     */
    public static final int POSITION_1 = 1;
    public static final int POSITION_2 = 2;
    public static final int POSITION_4 = 4;
    public static final int POSITION_5 = 5;
    public static final int POSITION_7 = 7;
    public static final int POSITION_8 = 8;
    private static final String ARG_GAME = "param1";

    /**
     * Null when there were no arguments or the JSON failed to parse, and then no views or
     * listeners are bound.
     */
    private Game mGame = null;
    private NotPublishedAlert notPublishedAlert = null;

    private TextView mTxtHour1 = null, mTxtHour2 = null, mTxtMinute1 = null, mTxtMinute2 = null,
                     mTxtSecond1 = null, mTxtSecond2 = null;

    public Game getGame() {
        return mGame;
    }

    public void setGame(Game game) {
        this.mGame = game;
    }

    /**
     * Serialising the game into the Bundle, rather than holding the object, is what lets onCreate
     * recover it after the system re-creates the fragment.
     */
    public static ChronoFragment newInstance(Game game) {
        ChronoFragment fragment = new ChronoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GAME, game.toJSONString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                String gameString = getArguments().getString(ARG_GAME);
                JSONObject jsonObject = new JSONObject(gameString);
                mGame = Game.gameFromJSON(jsonObject);
            } catch (JSONException e) {
                mGame = null;
                Toast.makeText(getActivity(), R.string.no_chrono, Toast.LENGTH_SHORT).show();
                Timber.e(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chrono, container, false);

        if (mGame != null) {
            // Created with the initial seconds; setChrono keeps it updated so the alert reflects
            // the current remaining time.
            notPublishedAlert = new NotPublishedAlert(getActivity(), mGame.getSecondsToStart());
            mTxtHour1 = view.findViewById(R.id.txtHour1);
            mTxtHour2 = view.findViewById(R.id.txtHour2);
            mTxtMinute1 = view.findViewById(R.id.txtMinute1);
            mTxtMinute2 = view.findViewById(R.id.txtMinute2);
            mTxtSecond1 = view.findViewById(R.id.txtSecond1);
            mTxtSecond2 = view.findViewById(R.id.txtSecond2);

            final ImageButton mImageButton = view.findViewById(R.id.btnImage);
            final ImageView mFlagImage = view.findViewById(R.id.imgFlag);

            // Language ID 1 selects the bandera_catalana image and, on tap, the "ca" code; any
            // other ID falls back to bandera_espanyola and "es".
            if (mGame.getLanguageID() == 1) {
                mFlagImage.setImageResource(R.drawable.bandera_catalana);
            } else {
                mFlagImage.setImageResource(R.drawable.bandera_espanyola);
            }

            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String languageCode = "es";
                    if (mGame.getLanguageID() == 1) {
                        languageCode = "ca";
                    }

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("llengua", languageCode);
                    AnalyticsManager.logEvent(AnalyticsManager.PREVIOUS_GAME, parameters);

                    getFragmentManager().beginTransaction().replace(R.id.container,
                            PreviousGameFragment.newInstance(mGame.getLanguageID()))
                            .commit();
                }
            });

            // Only attached when a game exists, so clickListener can use mGame without a null
            // check.
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    /**
     * Checks run in order: an already solved game opens its summary even if the countdown has not
     * run out; otherwise a started game (seconds at zero or below) opens the current game;
     * anything else shows the not-published alert. Solved games are stored as ID strings, hence
     * String.valueOf for the lookup. The activity must be a MainActivity or the cast throws.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((MainActivity) getActivity()).getListOfSolvedGames()
                    .contains(String.valueOf(mGame.getGameID()))) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(
                        R.id.container,
                        SummaryFragment.newInstance(mGame.getGameID(), mGame.getLanguageID()))
                        .commit();
            } else if (mGame.getSecondsToStart() <= 0) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        CurrentGameFragment.newInstance(mGame.getLanguageID())).commit();
            } else {
                notPublishedAlert.show();
            }
        }
    };

    /**
     * Updates the digits of the countdown shown on screen.
     *
     * @param seconds       The remaining time, in seconds.
     * @param gameCountDown Whether the digits are painted in the countdown colour.
     */
    public void setChrono(int seconds, boolean gameCountDown) {
        // Skipped while the fragment is not attached, since getContext() is needed for the
        // colours, and while its countdown views are not bound (no view yet, or no game).
        if (isAdded() && mTxtHour1 != null) {
            // Safe to dereference here because the alert and the digit views are assigned in the
            // same branch of onCreateView.
            notPublishedAlert.setSeconds(seconds);
            String time = Verba7Application.parsedSeconds(seconds);

            // Characters are taken from the end of the string, so it must be at least eight
            // characters long; for example with "01:23:45" the views get 0, 1, 2, 3, 4 and 5.
            mTxtHour1.setText(
                    Character.toString(time.charAt(time.length() - POSITION_8)));
            mTxtHour2.setText(
                    Character.toString(time.charAt(time.length() - POSITION_7)));
            mTxtMinute1.setText(
                    Character.toString(time.charAt(time.length() - POSITION_5)));
            mTxtMinute2.setText(
                    Character.toString(time.charAt(time.length() - POSITION_4)));
            mTxtSecond1.setText(
                    Character.toString(time.charAt(time.length() - POSITION_2)));
            mTxtSecond2.setText(
                    Character.toString(time.charAt(time.length() - POSITION_1)));
            // Colours are only ever switched to fire_brick here, never back, so once a countdown
            // call paints them they stay red for this view.
            if (gameCountDown) {
                mTxtHour1.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
                mTxtHour2.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
                mTxtMinute1.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
                mTxtMinute2.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
                mTxtSecond1.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
                mTxtSecond2.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.fire_brick));
            }
        }
    }

    public void hide() {
        // getView is null before onCreateView and after the view is destroyed, so these calls are
        // no-ops then.
        if (getView() != null) {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }
}
