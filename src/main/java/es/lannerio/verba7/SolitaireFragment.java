/*
 * Runs a timed single-player round against a server. On view creation it asks the server to start
 * a game, then a Handler ticks a 427-second countdown once per second while the player submits
 * answers. Each successful server reply is parsed into a new SolitaireGame that replaces the held
 * one and is redrawn by fillView, with a sound for status "0" or "1". Running out of time, tapping
 * a close button or stopping the fragment all go through finishSolitaireGame, which cancels the
 * countdown and sends one finish request whose reply opens a RecordAlert. While resumed, three
 * local broadcasts return to the main screen, restart the round or share the hit count.
 */
package es.lannerio.verba7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import es.lannerio.verba7.alert.RecordAlert;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.SolitaireGame;
import es.lannerio.verba7.model.Verba7Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SolitaireFragment extends Fragment {

    /**
     * Character positions that setChrono reads from the string returned by
     * Verba7Application.parsedSeconds, as the two minute digits (3, 4) and the two second digits
     * (6, 7).
     */
    public final static int INDEX3 = 3;
    public final static int INDEX4 = 4;
    public final static int INDEX6 = 6;
    public final static int INDEX7 = 7;
    /**
     * Length of a round in seconds: 427 s is 7 minutes 7 seconds, so the first tick shows 426 and
     * the round ends when the count reaches 0.
     */
    public final static int SOLITAIRE_TIME = 427;
    public final static String ACTION_FINISH = "finish_solitaire";
    public final static String ACTION_REPEAT = "repeat_solitaire";
    public final static String ACTION_SHARE = "share_solitaire";
    public final static int DELAY_MILLIS = 1000;
    public static final int DURATION = 300;
    /**
     * The seven attempt icons in on-screen order; setTries treats list index i as attempt i, so
     * the order set in onCreateView matters.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Chooses the server language parameter, the message text in the share receiver and the
     * close-button drawable; 1 selects the alternate texts and drawable.
     */
    private int languageID = 1;
    private TextView seconds1TextView = null;
    private TextView seconds2TextView = null;
    private TextView minutes1TextView = null;
    private TextView minutes2TextView = null;
    private EditText editText = null;
    private TextView questionTextView = null;
    private TextView txtHits = null;
    private SolitaireGame solitaireGame = null;
    /**
     * Non-null only while a countdown is running; finishSolitaireGame nulls it, and that is what
     * keeps a second finish call from sending another request.
     */
    private Handler handler = null;
    /**
     * Cleared while an answer request is in flight and set again on its response or error, so
     * repeated taps cannot send the same answer twice.
     */
    private Boolean sendFlag = true;
    /**
     * Seconds left in the round, decremented by runnable.
     */
    private int solitaireTime = 0;
    private MediaPlayer mSuccessSound = null;
    private MediaPlayer mWrongSound = null;
    /**
     * Read from the "canPlaySound" preference in onCreateView, defaulting to true when the key is
     * absent.
     */
    private boolean canPlaySound = true;
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishSolitaireGame();
        }
    };
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendAnswer(editText.getText().toString().trim());
        }
    };
    /**
     * Countdown tick: each run subtracts one second, redraws the clock and posts itself again one
     * second later, until the count hits 0 and the round is finished instead.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            solitaireTime--;
            setChrono(solitaireTime);
            if (solitaireTime == 0) {
                finishSolitaireGame();
            } else {
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };
    /**
     * Relays the finish action as MainActivity.PRESENT_GAME, so other code can leave this screen
     * through the activity's own handling.
     */
    private BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MainActivity.PRESENT_GAME));
        }
    };
    private BroadcastReceiver repeatBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startSolitaireGame();
        }
    };
    /**
     * Builds a share post from the held game's hit count and the Play URL, logs a share event and
     * opens the share dialog. It needs solitaireGame to be non-null, which is why the game is kept
     * until the record alert is dismissed.
     */
    private BroadcastReceiver shareBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = String.format("He resuelto %s enigmas en el juego en solitario de Verba7. ¿Cuántos enigmas has resuelto tu?", solitaireGame.getHits());
            if (languageID == 1) {
                message = String.format("He resolt %s enigmes al joc en solitari de Verba7. Quants enigmes has resolt tu?", solitaireGame.getHits());
            }
            Answers.getInstance().logShare(new ShareEvent());

            String url = BuildConfig.play_url;
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription(message)
                    .setContentUrl(Uri.parse(url))
                    .build();

            ShareDialog.show(SolitaireFragment.this, shareLinkContent);
        }
    };

    public SolitaireFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the language under "language" in the arguments bundle, so the value survives the
     * fragment being recreated by the system.
     */
    public static SolitaireFragment newInstance(int languageID) {
        SolitaireFragment fragment = new SolitaireFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("language", languageID);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(es.lannerio.verba7.R.layout.fragment_solitaire, container, false);

        // Without arguments languageID keeps its field default of 1.
        if (getArguments() != null) {
            languageID = getArguments().getInt("language");
        }

        view.findViewById(R.id.btnTancar).setOnClickListener(closeListener);
        ImageButton btnTancar2 = view.findViewById(R.id.btnTancar2);
        btnTancar2.setOnClickListener(closeListener);

        view.findViewById(R.id.imgBtnSend).setOnClickListener(sendListener);

        questionTextView = view.findViewById(R.id.questionTextView);
        seconds1TextView = view.findViewById(R.id.txtSecond1);
        seconds2TextView = view.findViewById(R.id.txtSecond2);
        minutes1TextView = view.findViewById(R.id.txtMinute1);
        minutes2TextView = view.findViewById(R.id.txtMinute2);
        txtHits = view.findViewById(R.id.txtHits);
        editText = view.findViewById(R.id.editTextAnswer);

        ImageView intent1ImageView = view.findViewById(R.id.intent1ImageView);
        ImageView intent2ImageView = view.findViewById(R.id.intent2ImageView);
        ImageView intent3ImageView = view.findViewById(R.id.intent3ImageView);
        ImageView intent4ImageView = view.findViewById(R.id.intent4ImageView);
        ImageView intent5ImageView = view.findViewById(R.id.intent5ImageView);
        ImageView intent6ImageView = view.findViewById(R.id.intent6ImageView);
        ImageView intent7ImageView = view.findViewById(R.id.intent7ImageView);

        imageViews = Arrays.asList(intent1ImageView, intent2ImageView, intent3ImageView, intent4ImageView,
                intent5ImageView, intent6ImageView, intent7ImageView);

        int solitaireImage = R.drawable.solitario;
        if (languageID == 1) {
            solitaireImage = R.drawable.solitari;
        }

        btnTancar2.setImageDrawable(ContextCompat.getDrawable(getContext(), solitaireImage));

        // The start request is asynchronous, and its response is delivered on the main thread only
        // after onCreateView returns, so the sound players created below exist before any answer
        // can be checked.
        startSolitaireGame();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Verba7UserPreferences", Context.MODE_PRIVATE);
        canPlaySound = sharedPreferences.getBoolean("canPlaySound", true);
        mSuccessSound = MediaPlayer.create(getActivity(), R.raw.encert_ok);
        mSuccessSound.setVolume(1.0f, 1.0f);
        mSuccessSound.setLooping(false);

        mWrongSound = MediaPlayer.create(getActivity(), R.raw.error_ko);
        mWrongSound.setVolume(1.0f, 1.0f);
        mWrongSound.setLooping(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The players are made with the view, so they are released with it.
        mSuccessSound.release();
        mWrongSound.release();
    }

    /**
     * Receivers are registered only between onResume and onPause, so the finish, repeat and share
     * actions are acted on only while this fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(finishBroadcastReceiver, new IntentFilter(ACTION_FINISH));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(repeatBroadcastReceiver, new IntentFilter(ACTION_REPEAT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(shareBroadcastReceiver, new IntentFilter(ACTION_SHARE));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(finishBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(repeatBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(shareBroadcastReceiver);
    }

    /**
     * Leaving the screen ends the round, so the finish request goes out and the countdown stops
     * even if the fragment is only stopped, not destroyed.
     */
    @Override
    public void onStop() {
        super.onStop();
        finishSolitaireGame();
    }

    /**
     * Returns true only when the reply holds a "result" object whose "code" is 0. For example
     * {"result":{"code":0}} gives true, while {"result":{"code":2}}, a missing "result" or "code",
     * or a JSON error gives false.
     */
    private boolean operationSuccess(JSONObject jsonObject) {
        Boolean success = false;
        try {
            if (!jsonObject.isNull("result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                if (!result.isNull("code")) {
                    success = result.getInt("code") == 0;
                }
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return success;
    }

    /**
     * Requests a new round for the current language. Only a successful reply starts the countdown
     * and replaces the game, so a failed start leaves the clock and the view as they were.
     */
    private void startSolitaireGame() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("language_id", String.valueOf(languageID));

        CustomRequest request = new CustomRequest(NetworkSingleton.URL_SOLITAIRE_START, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (operationSuccess(response)) {
                    // The Handler is created on the thread that delivers the response, so runnable
                    // later runs there too; solitaireTime is set after posting but before the
                    // first tick, which fires only one second later.
                    handler = new Handler();
                    handler.postDelayed(runnable, DELAY_MILLIS);
                    solitaireTime = SOLITAIRE_TIME;

                    solitaireGame = new SolitaireGame(response);
                    fillView();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                NetworkSingleton.errorResponse(err, getContext(), null);
            }
        });
        NetworkSingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    private void sendAnswer(String answer) {
        // A trimmed empty answer, a pending request, or no current game (none started yet, or
        // cleared when the record alert was dismissed) all make the send do nothing.
        if (sendFlag && answer.length() > 0 && solitaireGame != null && solitaireGame.getGame() != null) {

            sendFlag = false;

            Map<String, String> parameters = new HashMap<>();
            parameters.put("game_id", solitaireGame.getGame().getGameID().toString());
            parameters.put("response", answer);
            parameters.put("solitarie_id", solitaireGame.getSolitaireID());

            CustomRequest request = new CustomRequest(NetworkSingleton.URL_SOLITAIRE_RESPONSE, parameters, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject res) {
                    sendFlag = true;
                    if (operationSuccess(res)) {
                        // The reply carries the updated game state: the next question, the hits
                        // and the attempts used, all of which fillView redraws.
                        solitaireGame = new SolitaireGame(res);
                        fillView();
                        // Once the fragment is gone its players are released.
                        if (canPlaySound && isAdded()) {
                            // Status "0" plays the wrong-answer sound and "1" the success sound;
                            // any other status plays nothing.
                            if (solitaireGame.getStatus().equalsIgnoreCase("0")) {
                                mWrongSound.start();
                            } else if (solitaireGame.getStatus().equalsIgnoreCase("1")) {
                                mSuccessSound.start();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    sendFlag = true;
                    NetworkSingleton.errorResponse(e, getContext(), null);
                }
            });
            NetworkSingleton.getInstance(getContext()).addToRequestQueue(request);
        }
    }

    private void finishSolitaireGame() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        // The finish request is sent once, while a game is held and its countdown runs; the
        // handler is dropped with it. solitaireGame is cleared only when the record alert is
        // dismissed, since its share reads the hits.
        if (handler != null && solitaireGame != null) {
            handler = null;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("solitarie_id", solitaireGame.getSolitaireID());
            CustomRequest request = new CustomRequest(NetworkSingleton.URL_SOLITAIRE_FINISH, parameters, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Timber.d(response.toString());
                    if (operationSuccess(response)) {
                        solitaireGame = new SolitaireGame(response);
                        // The finish reply replaces the game with its final state, whose status
                        // and hits the alert displays.
                        showRecordAlert();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkSingleton.errorResponse(error, getContext(), null);
                }
            });
            NetworkSingleton.getInstance(getContext()).addToRequestQueue(request);
        }

    }

    private void showRecordAlert() {
        // The finish reply can arrive after the fragment has been detached (for example when
        // finishing from onStop), in which case no alert is shown.
        if (getContext() != null) {
            RecordAlert recordAlert = new RecordAlert(getContext(), languageID, Integer.parseInt(solitaireGame.getStatus()), solitaireGame.getHits());
            recordAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    solitaireGame = null;
                }
            });
            recordAlert.show();
        }
    }

    /**
     * Splits the formatted time into four single-digit views; the string from parsedSeconds must
     * be at least 8 characters long for index 7 to exist.
     */
    private void setChrono(int seconds) {
        String time = Verba7Application.parsedSeconds(seconds);
        minutes1TextView.setText(Character.toString(time.charAt(INDEX3)));
        minutes2TextView.setText(Character.toString(time.charAt(INDEX4)));
        seconds1TextView.setText(Character.toString(time.charAt(INDEX6)));
        seconds2TextView.setText(Character.toString(time.charAt(INDEX7)));
    }

    /**
     * Marks attempts as spent, current or unspent. For example, tries = 2 gives icons 0 and 1
     * spent, icon 2 current and icons 3 to 6 unspent. Values above 7 are clamped to 7, which marks
     * every icon spent and none current, and null leaves the icons unchanged.
     */
    private void setTries(Integer tries) {
        if (tries != null) {
            if (tries > imageViews.size()) {
                tries = imageViews.size();
            }

            // Every icon is reset first, so icons left spent by a previous game do not carry over.
            for (int i = 0; i < imageViews.size(); i++) {
                imageViews.get(i).setImageResource(R.drawable.intent_per_gastar);
            }
            for (int j = 0; j < tries; j++) {
                imageViews.get(j).setImageResource(R.drawable.intent_gastat);
            }
            if (tries < imageViews.size()) {
                imageViews.get(tries).setImageResource(R.drawable.intent_actual);
            }
        }
    }

    /**
     * Redraws the question, the hits counter and the attempt icons from the held game. If the game
     * has no inner game, the view is left as it was.
     */
    private void fillView() {
        if (solitaireGame.getGame() != null) {
            questionTextView.setText(solitaireGame.getGame().getQuestion());
            // Shows "0" when the reply has no hits value or an empty one.
            String hits = "0";
            if (solitaireGame.getGame() != null && !TextUtils.isEmpty(solitaireGame.getHits())) {
                hits = solitaireGame.getHits();
            }
            txtHits.setText(hits);

            // With setFillAfter, the counter stays invisible after the 300 ms fade-out until the
            // 300 ms fade-in restores it, so the new value blinks for about 600 ms in total.
            final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(DURATION);
            fadeIn.setFillAfter(true);

            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(DURATION);
            fadeOut.setFillAfter(true);

            // Fade the hits counter out, then back in
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    txtHits.startAnimation(fadeIn);
                }
            });
            txtHits.startAnimation(fadeOut);

            setTries(solitaireGame.getGame().getIntents());
        }
    }
}
