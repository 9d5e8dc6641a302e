/*
 * Shows the player's current game for one language: it loads the game from the server, counts its
 * remaining time down once a second, and sends typed answers. onResume registers a local broadcast
 * receiver and calls retrieveCurrentGame(null). A resolved game goes straight to goToSummary;
 * otherwise the reply starts the Handler loop, whose runnable lowers the game's secondsToEnd and
 * messages mCurrentGameHandler to redraw the clock or, at time up, stop the loop and open the
 * summary. answerGame posts an answer and redraws the seven try markers, loading the game first if
 * none is held. onStop unregisters the receiver, releases both sound players and removes the
 * runnable.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.alert.SuccessAlert;
import es.lannerio.verba7.alert.WrongAnswerAlert;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.User;
import es.lannerio.verba7.model.Verba7Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A {@link Fragment} subclass.
 */
public class CurrentGameFragment extends Fragment {

    /**
     * Key under which newInstance stores the language id and onCreate reads it back.
     */
    private static final String ARG_LANGUAGE_ID = "languageID";
    /**
     * setChrono reads characters 3, 4, 6 and 7 of the string from Verba7Application.parsedSeconds
     * as the two minute digits and the two second digits; character 5 is never shown.
     */
    public static final int POSITION_7 = 7;
    public static final int POSITION_6 = 6;
    /**
     * Once the remaining seconds fall to this value or below, setChrono swaps the looping normal
     * countdown for the fast one.
     */
    public static final int MIN_SECONDS = 7;

    /**
     * Local broadcast action this fragment listens for while resumed; receiving it sends the
     * fragment to the summary.
     */
    public static final String GO_TO_SUMMARY = "es.lannerio.verba7.GoToSummary";
    public static final int POSITION_4 = 4;
    public static final int POSITION_3 = 3;
    /**
     * What value of the time-up message; the runnable otherwise sends 1 or 2, and
     * mCurrentGameHandler treats every other value as a plain clock redraw.
     */
    public static final int MSG_TIME_UP = 3;

    /**
     * Number of try markers. setTries caps at it, answerGame sends nothing once the game's intents
     * reach it, and a wrong-answer reply whose count equals it is shown as having no tries left.
     */
    public static final int MAX_TRIES = 7;
    /**
     * JSON key of the try count in the reply to a sent answer.
     */
    public static final String KEY_INTENTS = "intents";

    /**
     * Shown while an answer is being sent; both answer listeners dismiss it, and it is handed to
     * NetworkSingleton.errorResponse on failure.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Last game parsed from the server. The runnable changes its secondsToEnd in place, so the
     * clock counts down locally until the next load replaces it.
     */
    private Game currentGame = null;
    /**
     * Try markers in screen order, so index i is try i + 1; it stays empty until onCreateView
     * fills it.
     */
    private List<ImageView> imageViews = new ArrayList<>();

    /**
     * Stays 0 when no arguments were set; sent as language_id and passed on to SummaryFragment.
     */
    private int languageID = 0;

    private TextView seconds1TextView = null;
    private TextView seconds2TextView = null;
    private TextView minutes1TextView = null;
    private TextView minutes2TextView = null;
    private ImageButton responseButton = null;
    private EditText editText = null;
    private TextView questionTextView = null;

    //SOUND
    private MediaPlayer mMediaPlayerCountDown = null;
    /**
     * A null player means not started or already released; setChrono relies on this to start each
     * countdown sound only once, and onStop releases and nulls both.
     */
    private MediaPlayer mMediaPlayerCountDownFast = null;

    //HANDLER
    private Handler handler = null;
    /**
     * Interval of the tick loop; each tick removes one second from the game.
     */
    public static final int DELAY_MILLIS = 1000;

    //New instance
    public static CurrentGameFragment newInstance(int languageID) {
        // Stores the language id in the arguments so a fragment recreated by the framework gets it
        // back in onCreate.
        CurrentGameFragment fragment = new CurrentGameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LANGUAGE_ID, languageID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from shared preferences in onCreateView, default true; when false neither countdown
     * player is ever created.
     */
    private boolean canPlaySound = true;

    public CurrentGameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments languageID keeps 0.
        if (getArguments() != null) {
            languageID = getArguments().getInt(ARG_LANGUAGE_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_current_game, container, false);

        //--- QUESTIONTEXTVIEW ---//
        questionTextView = view.findViewById(R.id.questionTextView);

        //--- SECOND1TEXTVIEW ---//
        seconds1TextView = view.findViewById(R.id.seconds1TextView);

        //--- SECOND2TEXTVIEW ---//
        seconds2TextView = view.findViewById(R.id.seconds2TextView);

        //--- MINUTE1TEXTVIEW ---//
        minutes1TextView = view.findViewById(R.id.minutes1TextView);

        //--- MINUTE2TEXTVIEW ---//
        minutes2TextView = view.findViewById(R.id.minutes2TextView);

        //--- RESPONSEBUTTON ---//
        responseButton = view.findViewById(R.id.imgBtnSend);
        // The send button passes whatever is in the edit text to answerGame, which ignores an
        // empty answer.
        responseButton.setOnClickListener(sendResponse);

        //--- EDITTEXT ---//
        editText = view.findViewById(R.id.editTextAnswer);

        ImageView intent1ImageView = view.findViewById(R.id.intent1ImageView);
        ImageView intent2ImageView = view.findViewById(R.id.intent2ImageView);
        ImageView intent3ImageView = view.findViewById(R.id.intent3ImageView);
        ImageView intent4ImageView = view.findViewById(R.id.intent4ImageView);
        ImageView intent5ImageView = view.findViewById(R.id.intent5ImageView);
        ImageView intent6ImageView = view.findViewById(R.id.intent6ImageView);
        ImageView intent7ImageView = view.findViewById(R.id.intent7ImageView);

        // Fixed-size list in layout order; setTries indexes into it directly.
        imageViews = Arrays.asList(intent1ImageView,
                intent2ImageView,
                intent3ImageView,
                intent4ImageView,
                intent5ImageView,
                intent6ImageView,
                intent7ImageView);

        // Read once per view creation, so a changed preference only applies when the view is built
        // again.
        canPlaySound = getActivity().getSharedPreferences("Verba7UserPreferences", Context.MODE_PRIVATE).getBoolean("canPlaySound", true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(GO_TO_SUMMARY));
        // Each resume reloads the game with no pending answer, so the clock restarts from the
        // server's remaining seconds.
        retrieveCurrentGame(null);
    }

    /**
     * Saves nothing; the game is rebuilt from the server on the next resume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        //STOP AND RELEASE RESOURCES
        if (mMediaPlayerCountDown != null) {
            mMediaPlayerCountDown.stop();
            mMediaPlayerCountDown.release();
            mMediaPlayerCountDown = null;
        }

        if (mMediaPlayerCountDownFast != null) {
            mMediaPlayerCountDownFast.stop();
            mMediaPlayerCountDownFast.release();
            mMediaPlayerCountDownFast = null;
        }

        if (handler != null) {
            // Removes the pending tick, so the loop stops; the Handler itself is kept and replaced
            // on the next load.
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Loads the user's current game for languageID; a null answer means a plain load that starts
     * the timer, a non-null answer is sent through answerGame once the game is loaded. Does
     * nothing when the user has no id.
     */
    private void retrieveCurrentGame(final String answer) {

        if (User.getInstance().getUserId() != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", User.getInstance().getUserId());
            map.put("language_id", String.valueOf(languageID));

            CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_CURRENT_GAME, map,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject res) {
                            // gameFromJSON returns null when the reply is not a game, and the
                            // reply is then read as an error.
                            currentGame = Game.gameFromJSON(res);
                            if (currentGame != null) {
                                questionTextView.setText(currentGame.getQuestion());
                                setTries(currentGame.getIntents());
                                // A resolved game opens the summary and never starts the timer.
                                if (currentGame.getResolved()) {
                                    if (isAdded()) {
                                        goToSummary();
                                    }
                                } else {
                                    if (answer == null) {
                                        // A new Handler is created on each load. A resume without
                                        // a stop finds the previous loop running: it is ended first.
                                        if (handler != null) {
                                            handler.removeCallbacks(runnable);
                                        }
                                        handler = new Handler();
                                        handler.postDelayed(runnable, DELAY_MILLIS);
                                    } else {
                                        answerGame(answer);
                                    }
                                }

                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                            } else {
                                // A reply that is an error broadcasts PRESENT_GAME to
                                // MainActivity; a reply that is neither a game nor an error sends
                                // the same request again with the same answer.
                                es.lannerio.verba7.model.Error error = es.lannerio.verba7.model.Error.errorFromJSON(res);
                                if (error != null) {
                                    Intent i = new Intent(MainActivity.PRESENT_GAME);
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                                } else {
                                    retrieveCurrentGame(answer);
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures go to the shared handler along with the progress dialog.
                    NetworkSingleton.errorResponse(error, getActivity(), mProgressDialog);
                }
            });

            NetworkSingleton.getInstance(getActivity()).addToRequestQueue(customRequest);
        }
    }

    /**
     * Marks the used tries and the current one
     *
     * @param newTries
     */
    private void setTries(Integer newTries) {
        if (newTries != null) {
            if (newTries > MAX_TRIES) {
                newTries = MAX_TRIES;
            }
            for (int i = 0; i < newTries; i++) {
                imageViews.get(i).setImageResource(R.drawable.intent_gastat);
            }
            if (newTries < imageViews.size()) {
                imageViews.get(newTries).setImageResource(R.drawable.intent_actual);
            }
        }
    }

    /**
     * Sends only a non-empty answer while the game's intents are below MAX_TRIES; otherwise
     * nothing happens. With no game or game id it loads the game first, and the load reply calls
     * back here with the same answer.
     */
    private void answerGame(String answer) {
        if (currentGame != null && currentGame.getGameID() != null) {
            if (!TextUtils.isEmpty(answer) && currentGame.getIntents() < MAX_TRIES) {

                if (getActivity() != null && isAdded()) {
                    mProgressDialog = ProgressDialog.show(getActivity(), null,
                            getResources().getString(R.string.sending), true, false);
                }

                // The button stays disabled until one of the two listeners re-enables it, so a
                // second answer cannot be sent while one is in flight.
                responseButton.setImageResource(R.drawable.send_response_sending);
                responseButton.setEnabled(false);

                Map<String, String> map = new HashMap<String, String>();
                map.put("id", User.getInstance().getUserId());
                map.put("game_id", String.valueOf(currentGame.getGameID()));
                map.put("response", answer);

                // Start time for logging the round trip in both listeners.
                final long startMethod = System.currentTimeMillis();
                CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_SEND_RESPONSE, map,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                long endMethod = System.currentTimeMillis();
                                long executionTime = endMethod - startMethod;
                                Timber.d("executionTime = %s", String.valueOf(executionTime));

                                if (mProgressDialog != null)
                                    mProgressDialog.dismiss();

                                try {
                                    // No error_code and no response_error shows SuccessAlert with
                                    // the returned seconds and tries, each 0 when absent; a
                                    // response_error with a try count updates the tries; an
                                    // error_code shows error_msg as a toast when present.
                                    if (response.isNull("error_code")) {
                                        if (response.isNull("response_error")) {
                                            int seconds = 0;
                                            int tries = 0;
                                            if (!response.isNull("seconds")) {
                                                seconds = response.getInt("seconds");
                                            }

                                            if (!response.isNull(KEY_INTENTS)) {
                                                tries = response.getInt(KEY_INTENTS);
                                            }

                                            if (getActivity() != null) {
                                                SuccessAlert alert = new SuccessAlert(getActivity(), seconds, tries);
                                                alert.show();
                                            }
                                        } else {
                                            if (!response.isNull(KEY_INTENTS)) {
                                                if (currentGame != null) {
                                                    int tries = response.getInt(KEY_INTENTS);

                                                    Boolean noTries = false;
                                                    // Example: a reply count of 7 shows the alert with
                                                    // noTries true, and 6 shows it with false.
                                                    if (tries == MAX_TRIES) {
                                                        noTries = true;
                                                    }

                                                    if (getActivity() != null && isAdded()) {
                                                        WrongAnswerAlert alert = new WrongAnswerAlert(getActivity(), noTries, false);
                                                        alert.show();
                                                    }
                                                    // Keeps the local count in step with the server, so
                                                    // the MAX_TRIES check in answerGame uses the new
                                                    // value.
                                                    currentGame.setIntents(tries);
                                                    setTries(tries);
                                                }
                                            }
                                        }
                                    } else {
                                        if (!response.isNull("error_msg")) {
                                            Toast.makeText(getActivity(), response.getString("error_msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A parse failure is only logged; the button is still restored
                                    // below.
                                    Timber.e(e);
                                }

                                // Runs after every parsed reply, whatever its content.
                                responseButton.setImageResource(R.drawable.icona_enviar);
                                responseButton.setEnabled(true);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        long endMethod = System.currentTimeMillis();
                        long executionTime = endMethod - startMethod;
                        Timber.d("executionTime = %s", String.valueOf(executionTime));

                        NetworkSingleton.errorResponse(error, getActivity(), mProgressDialog);
                        responseButton.setImageResource(R.drawable.icona_enviar);
                        responseButton.setEnabled(true);
                    }
                });

                NetworkSingleton.getInstance(getActivity()).addToRequestQueue(customRequest);
            }
        } else {
            retrieveCurrentGame(answer);
        }
    }

    private void goToSummary() {
        // The cast needs the host activity to be MainActivity.
        if (currentGame != null && currentGame.getGameID() != null && getActivity() != null) {
            if (((MainActivity) getActivity()).storeSolvedGame(currentGame.getGameID())) {
                if (isAdded()) {
                    getFragmentManager().beginTransaction().replace(R.id.container, SummaryFragment.newInstance(currentGame.getGameID(), languageID)).commit();
                }
            } else {
                //Storing the solved game failed: show the alert and go to the summary once it is dismissed
                WrongAnswerAlert wrongAnswerAlert = new WrongAnswerAlert(getActivity(), false, true);
                wrongAnswerAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getFragmentManager().beginTransaction().replace(R.id.container, SummaryFragment.newInstance(currentGame.getGameID(), languageID)).commit();
                    }
                });
                wrongAnswerAlert.show();
            }
        }
    }

    /**
     * Example: characters 3 and 4 of the parsed string fill the minute views and 6 and 7 the
     * second views. The first call starts the normal sound; later calls start the fast one once
     * seconds reach MIN_SECONDS. When sound is off the normal player stays null, so the fast
     * branch is never reached.
     */
    private void setChrono(int seconds) {
        String time = Verba7Application.parsedSeconds(seconds);
        minutes1TextView.setText(Character.toString(time.charAt(POSITION_3)));
        minutes2TextView.setText(Character.toString(time.charAt(POSITION_4)));
        seconds1TextView.setText(Character.toString(time.charAt(POSITION_6)));
        seconds2TextView.setText(Character.toString(time.charAt(POSITION_7)));

        if (mMediaPlayerCountDown == null) {
            playNormalCountDown();
        } else if (seconds <= MIN_SECONDS && mMediaPlayerCountDownFast == null) {
            playFastCountDown();
        }
    }

    private void playNormalCountDown() {
        if (isAdded() && getActivity() != null && canPlaySound) {
            mMediaPlayerCountDown = MediaPlayer.create(getActivity(), R.raw.countdown_normal);
            mMediaPlayerCountDown.setVolume(1, 1);
            // Loops until playFastCountDown stops it or onStop releases it.
            mMediaPlayerCountDown.setLooping(true);
            mMediaPlayerCountDown.start();
        }
    }

    private void playFastCountDown() {
        if (isAdded() && getActivity() != null && canPlaySound) {
            if (mMediaPlayerCountDown != null) {
                // Stopped but neither released nor nulled, so setChrono's null check does not
                // start the normal sound again.
                mMediaPlayerCountDown.stop();
            }
            mMediaPlayerCountDownFast = MediaPlayer.create(getActivity(), R.raw.compte_enrere_accelerat);
            mMediaPlayerCountDownFast.setVolume(1, 1);
            // The fast countdown plays once and is not restarted, since its field stays non-null.
            mMediaPlayerCountDownFast.setLooping(false);
            mMediaPlayerCountDownFast.start();
        }
    }

    /**
     * Receives the runnable's tick messages: MSG_TIME_UP ends the loop and opens the summary, and
     * any other value redraws the clock from currentGame.
     */
    private final Handler mCurrentGameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == MSG_TIME_UP) {
                // run() has already reposted itself before this message is handled, so removing
                // callbacks here cancels that pending tick and ends the loop.
                handler.removeCallbacks(runnable);
                if (isAdded()) {
                    goToSummary();
                }
            } else {
                if (currentGame != null) {
                    setChrono(currentGame.getSecondsToEnd());
                }
            }
            return true;
        }
    });

    private final View.OnClickListener sendResponse = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            answerGame(editText.getText().toString());
        }
    };

    /**
     * Each tick: above 0 the seconds drop by one and 2 is sent; at exactly 0 they drop to -1 and
     * MSG_TIME_UP is sent; below 0 or with no game, 1 is sent. Example: 1 becomes 0 (sends 2),
     * then 0 becomes -1 (sends MSG_TIME_UP), so time up is sent only once per countdown.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int msg = 1;
            if (currentGame != null) {
                if (currentGame.getSecondsToEnd() > 0) {
                    currentGame.setSecondsToEnd(currentGame.getSecondsToEnd() - 1);
                    msg = 2;
                } else if (currentGame.getSecondsToEnd() == 0) {
                    currentGame.setSecondsToEnd(currentGame.getSecondsToEnd() - 1);
                    msg = MSG_TIME_UP;
                }
            }
            mCurrentGameHandler.sendEmptyMessage(msg);
            // Reposts after every run, including the one that sends MSG_TIME_UP. Only
            // removeCallbacks stops the loop.
            handler.postDelayed(this, DELAY_MILLIS);
        }
    };

    /**
     * A GO_TO_SUMMARY broadcast opens the summary only while the fragment is attached.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                goToSummary();
            }
        }
    };
}
