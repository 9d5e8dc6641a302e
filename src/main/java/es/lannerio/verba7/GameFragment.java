package es.lannerio.verba7;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.User;
import es.lannerio.verba7.notifications.LocalNotificationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Main fragment with information about games.
 */
public class GameFragment extends Fragment {
    /**
     * Tag Fragment pre-Game
     */
    public final static int TAG_PRE_GAME = 1;
    /**
     * Tag Fragment during Game
     */
    public final static int TAG_DURING_GAME = 2;
    /**
     * Tag Fragment post-Game
     */
    public final static int TAG_POST_GAME = 3;
    /**
     * Delay in milliseconds between updates.
     */
    public final static int DELAY_MILLIS = 1000;
    private TextView noGameTextView = null;
    private RelativeLayout mAlertLayout = null;
    private MediaPlayer mMediaPlayer = null;
    private Game mFirstGame = null;
    private Game mSecondGame = null;
    private ChronoFragment mFirstChronoFragment = null;
    private ChronoFragment mSecondChronoFragment = null;
    private Handler handler = null;
    private boolean canPlaySound = true;

    /**
     * Returns a new instance of the class.
     *
     * @return a new GameFragment
     */
    public static GameFragment newInstance() {
        return new GameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        // Save the reference of TextView
        noGameTextView = view.findViewById(R.id.no_games);
        // Save the reference of RelativeLayout
        mAlertLayout = view.findViewById(R.id.alertLayout);
        // Set alert Layout as invisible until game starts
        mAlertLayout.setVisibility(View.INVISIBLE);

        ImageButton btnSolitaireCA = view.findViewById(R.id.btnSoltaireCA);
        btnSolitaireCA.setTag(1); // 1 is the language id of Catalan
        btnSolitaireCA.setOnClickListener(solitaireOnClickListener);
        ImageButton btnSolitaireES = view.findViewById(R.id.btnSolitaireES);
        btnSolitaireES.setTag(2); // 2 is the language id of Spanish
        btnSolitaireES.setOnClickListener(solitaireOnClickListener);
        // Retrieve if flag can play sound for chronometer
        canPlaySound = getActivity().getSharedPreferences("Verba7UserPreferences", Context.MODE_PRIVATE)
                .getBoolean("canPlaySound", true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a user ID no request is made and the screen is not loaded.
        if (User.getInstance().getUserId() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("id", User.getInstance().getUserId());

            CustomRequest request = new CustomRequest(NetworkSingleton.URL_GAMES,
                    map,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            final ArrayList<Game> games = Game.gamesFromJSON(jsonObject);
                            LocalNotificationController notificationController = new LocalNotificationController(getActivity());
                            // Setup on device notifications
                            for (Game g : games) {
                                // Game must be in the future in order to trigger a notification
                                if (g.startGameTimestamp() > System.currentTimeMillis()) {
                                    Integer triggerNotification = g.getSecondsToStart();
                                    // Convert the delay to absolute wall-clock time; for example,
                                    // 90 seconds to start gives now + 90 000 ms.
                                    long notificationTime = System.currentTimeMillis() + (triggerNotification * 1000L);
                                    notificationController.setupNotification(notificationTime, g.getLanguageID());
                                }
                            }

                            // Load screen
                            loadScreen(games);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    NetworkSingleton.errorResponse(volleyError, getActivity(), null);
                    // On failure the existing chronometers are hidden so stale countdowns are not
                    // shown.
                    if (mFirstChronoFragment != null) mFirstChronoFragment.hide();
                    if (mSecondChronoFragment != null) mSecondChronoFragment.hide();
                }
            }
            );

            NetworkSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    /**
     * Stops the update handler and the countdown sound.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            // This ends the self-reposting loop. loadScreen creates a new handler and starts the
            // loop again on the next resume.
            handler.removeCallbacks(runnable);
        }
        // Stop and release the MediaPlayer if instantiated, playing or paused
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Cleared so the next playNormalCountDown creates a new player.
            mMediaPlayer = null;
        }
    }

    /**
     * Load all data into GUI and start updating the timer.
     *
     * @param games the games to display
     */
    private void loadScreen(ArrayList<Game> games) {
        // A null list leaves the chronometers unset and starts no ticking.
        if (games != null) {
            loadChronos(games);
            // A resume without a stop finds the previous loop still running: it is ended first.
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            //launch handler, will remove it upon finish
            handler = new Handler();
            //start the runnable
            handler.postDelayed(runnable, DELAY_MILLIS);
        }
    }

    /**
     * Setup GUI assigning each game to a chronometer, earliest game first.
     *
     * @param games the games to display
     */
    private void loadChronos(ArrayList<Game> games) {
        // Only one or two games are assigned here. For any other list size both slots are left
        // empty, and a slot this reply leaves empty no longer shows nor ticks an old game.
        mFirstGame = null;
        mSecondGame = null;
        if (mFirstChronoFragment != null) mFirstChronoFragment.hide();
        if (mSecondChronoFragment != null) mSecondChronoFragment.hide();
        mFirstChronoFragment = null;
        mSecondChronoFragment = null;
        if (games.size() == 1) {
            mFirstGame = games.get(0);
        } else if (games.size() == 2) {
            long firstGameTimestamp = games.get(0).startGameTimestamp();
            long secondGameTimestamp = games.get(1).startGameTimestamp();
            // The earlier start goes in the first slot. With equal timestamps games.get(1) becomes
            // the first game.
            if (firstGameTimestamp < secondGameTimestamp) {
                mFirstGame = games.get(0);
                mSecondGame = games.get(1);
            } else {
                mFirstGame = games.get(1);
                mSecondGame = games.get(0);
            }
        }

        if (mFirstGame != null) {
            mFirstChronoFragment = ChronoFragment.newInstance(mFirstGame);
            // Let's check if we are attached to an activity
            if (this.isAdded()) {
                try {
                    // Remove old fragment if present (to avoid duplicates while resuming)
                    Fragment oldFragment = getFragmentManager().findFragmentById(R.id.firstGameLayout);
                    if (oldFragment != null) {
                        getFragmentManager().beginTransaction().remove(oldFragment).commit();

                    }
                    getFragmentManager().beginTransaction().add(R.id.firstGameLayout, mFirstChronoFragment).commit();
                    mFirstChronoFragment.setChrono(mFirstGame.getSecondsToStart(), false);
                } catch (IllegalStateException ise) {
                    Timber.e(ise);
                    if (getActivity() != null) {
                        // Reload the game screen
                        MainActivity activity = (MainActivity) getActivity();
                        activity.loadGameScreen();
                    }
                }
            }
        }
        if (mSecondGame != null) {
            mSecondChronoFragment = ChronoFragment.newInstance(mSecondGame);
            // Let's check if we are attached to an activity
            if (this.isAdded()) {
                try {
                    // Remove old fragment if present (to avoid duplicates while resuming)
                    Fragment oldFragment = getFragmentManager().findFragmentById(R.id.secondGameLayout);
                    if (oldFragment != null) {
                        getFragmentManager().beginTransaction().remove(oldFragment).commit();

                    }
                    getFragmentManager().beginTransaction().add(R.id.secondGameLayout, mSecondChronoFragment).commit();
                    mSecondChronoFragment.setChrono(mSecondGame.getSecondsToStart(), false);
                } catch (IllegalStateException ise) {
                    Timber.e(ise);
                    if (getActivity() != null) {
                        // Reload the game screen
                        MainActivity activity = (MainActivity) getActivity();
                        activity.loadGameScreen();
                    }
                }
            }
        }

        // If there is no game, display informative text view
        if ((mSecondGame == null) && (mFirstGame == null)) {
            noGameTextView.setVisibility(View.VISIBLE);
        } else {
            noGameTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Play a sound.
     */
    private void playNormalCountDown() {
        // Prevent MediaPlayer from playing if user has disabled sound
        // Initialize mMediaPlayer only when not initialized, and when sound is enabled
        if (mMediaPlayer == null && this.isAdded() && canPlaySound) {
            mMediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.countdown_normal);
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && canPlaySound) {
            mMediaPlayer.start();
        }
    }

    /**
     * This is a recursive task, it will call itself each DELAY_MILLIS
     * after it started. It will decrease of one second the time remaining
     * of the game. A game is over when the secondsToEnd is zero or less.
     * A game has started when the secondsToStart is less or equal to zero.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Process the first and second game at the same moment
            updateGame(mSecondGame);
            updateGame(mFirstGame);
            // Send a recursive message to handle
            handler.postDelayed(this, DELAY_MILLIS);
        }
    };

    /**
     * Update game internal time and show time remaining on screen
     *
     * @param game the game to update
     */
    private void updateGame(Game game) {
        if (game != null) {
            // Both counters drop by one on each tick, so DELAY_MILLIS has to stay at 1000 for them
            // to track real seconds.
            game.setSecondsToEnd(game.getSecondsToEnd() - 1);
            game.setSecondsToStart(game.getSecondsToStart() - 1);
            int fragmentLoadTag;
            // A start count of 1 before this tick becomes 0 here, so the game moves to
            // TAG_DURING_GAME on this tick.
            if (game.getSecondsToStart() > 0) {
                // Pre game
                fragmentLoadTag = TAG_PRE_GAME;
            } else if (game.getSecondsToEnd() > 0) {
                // During a game
                fragmentLoadTag = TAG_DURING_GAME;
            } else {
                // Post game
                fragmentLoadTag = TAG_POST_GAME;
            }
            // No message is sent once the fragment is detached, because the handlers touch views
            // and the activity.
            if (this.isAdded() && game.getLanguageID() != null) {
                // SendMessage to associated handler
                if (mSecondChronoFragment != null && mSecondChronoFragment.getGame() != null && game.getLanguageID().equals(mSecondChronoFragment.getGame().getLanguageID())) {
                    mSecondGameHandler.sendEmptyMessage(fragmentLoadTag);
                } else if (mFirstChronoFragment != null && mFirstChronoFragment.getGame() != null && game.getLanguageID().equals(mFirstChronoFragment.getGame().getLanguageID())) {
                    mFirstGameHandler.sendEmptyMessage(fragmentLoadTag);
                }
            }
        }
    }

    /**
     * Handler for the second game's chronometer.
     */
    private final Handler mSecondGameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setupGame(mSecondGame, mSecondChronoFragment, msg);
            return true;
        }
    });

    /**
     * Handler for the first game's chronometer.
     */
    private final Handler mFirstGameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setupGame(mFirstGame, mFirstChronoFragment, msg);
            return true;
        }
    });

    /**
     * Display proper chronometer and play sound depending on game state:
     * - pre game: show the time remaining until the start;
     * - during game: show the time remaining until the end, play countdown sound and show the alert;
     * - post game: stop the sound and hide the chronometer.
     *
     * @param game   the game to check for time
     * @param msg    the message received, it defines the state of the game
     * @param chronoFragment the chronometer fragment
     */
    private void setupGame(Game game, ChronoFragment chronoFragment, Message msg) {
        if (game != null) {
            // chronoFragment must be non-null whenever game is non-null.
            chronoFragment.setGame(game);

            if (game.getSecondsToStart() <= 0) {
                // during game, show time until end and play sound
                chronoFragment.setChrono(game.getSecondsToEnd(), true);
                playNormalCountDown();
                mAlertLayout.setVisibility(View.VISIBLE);
            } else {
                chronoFragment.setChrono(game.getSecondsToStart(), false);
                mAlertLayout.setVisibility(View.INVISIBLE);
            }
            // This check runs after the start check, so a finished game ends hidden with the sound
            // stopped and the alert hidden, even if the branch above just set them.
            if (game.getSecondsToEnd() <= 0) {
                // stop the sounds; paused, so that playNormalCountDown can start it again
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                mAlertLayout.setVisibility(View.INVISIBLE);
                chronoFragment.hide();
            } else {
                chronoFragment.show();
            }
        }
        // The alert follows the message state again, even when game is null.
        if (msg.what == TAG_DURING_GAME) {
            mAlertLayout.setVisibility(View.VISIBLE);
        } else if (msg.what == TAG_POST_GAME) {
            mAlertLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Go to solitaire screen for the selected language.
     */
    private View.OnClickListener solitaireOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Close the navigation drawer
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MainActivity.TOGGLE_MENU));

            // The tag must be the Integer language ID set in onCreateView.
            Integer languageId = (Integer) view.getTag();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, SolitaireFragment.newInstance(languageId))
                    .commit();
        }
    };
}
