/*
 * Hosts the app's single fragment container and a row of five image buttons, each swapping in a
 * different screen and highlighting its own icon through resetButtons. Other components steer it
 * with local broadcasts: one shows a summary for a game id, one restores the buttons and returns
 * to the game screen, and one hides the buttons. It also keeps the list of solved game ids, read
 * from shared preferences as a JSON array in onCreate and rewritten in full by storeSolvedGame.
 * The three receivers are registered in onCreate and released in onDestroy.
 */
package es.lannerio.verba7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import es.lannerio.verba7.model.Verba7Application;
import es.lannerio.verba7.notifications.PushNotificationController;

import java.util.ArrayList;

import org.json.JSONArray;

import timber.log.Timber;

public class MainActivity extends BaseActivity {
    // Broadcast actions
    public static final String PRESENT_GAME = "es.lannerio.verba7.PRESENT_GAME";
    public static final String TOGGLE_MENU = "es.lannerio.verba7.TOGGLE_MENU";
    /**
     * Action for summaryBroadcastReceiver; the intent must carry an int "game_id" extra.
     */
    private static final String PRESENT_SUMMARY = "es.lannerio.verba7.PRESENT_SUMMARY";

    // Preferences key for the solved games
    private static final String PREFERENCES_GAMES = "es.lannerio.verba7.PREFERENCES_GAMES";

    // Positions
    public static final int POSITION_PROFILE = 1;
    public static final int POSITION_GAME = 2;
    public static final int POSITION_RANKING = 3;
    public static final int POSITION_STATISTICS = 4;
    public static final int POSITION_INFO = 5;

    private ImageButton mImageButtonProfile = null;
    private ImageButton mImageButtonGame = null;
    private ImageButton mImageButtonRanking = null;
    private ImageButton mImageButtonStatistics = null;
    private ImageButton mImageButtonInfo = null;

    /**
     * A pending game id; when it is non-null onResume shows its summary and clears it.
     */
    private Integer gameID = null;

    /**
     * Game ids are kept as strings, in insertion order, matching the JSON array that is persisted.
     */
    private ArrayList<String> listOfSolvedGames = new ArrayList<>();
    public  ArrayList<String> getListOfSolvedGames(){
        return listOfSolvedGames;
    }

    private final BroadcastReceiver summaryBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which the check below treats as no game, so only positive
            // ids open a summary.
            Integer gameId = intent.getIntExtra("game_id", 0);

            if (gameId > 0) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, SummaryFragment.newInstance(gameId, 0)).commit();
            }
        }
    };
    private final BroadcastReceiver showGameBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the menu visible again before returning to the game screen, undoing what
            // TOGGLE_MENU hides.
            toggleMenuButtons(true);
            loadGameScreen();
        }
    };
    private final BroadcastReceiver toggleMenuButtonsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Despite the name this only ever hides the buttons; PRESENT_GAME is what shows them
            // again.
            toggleMenuButtons(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PushNotificationController.register(this);

        // Load Google Ads
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mImageButtonInfo = findViewById(R.id.imgBtnInfo);
        mImageButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentHelp = getSupportFragmentManager().findFragmentById(R.id.container);

                // Repeated taps on the active tab do nothing, so the current fragment is not
                // rebuilt and its state is kept; the same check guards every tab below.
                if (!(fragmentHelp instanceof HelpFragment)) {
                    resetButtons(POSITION_INFO);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, HelpFragment.newInstance()).commit();
                }
            }
        });

        mImageButtonStatistics = findViewById(R.id.imgBtnStatistics);
        mImageButtonStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentGame = getSupportFragmentManager().findFragmentById(R.id.container);

                if (!(fragmentGame instanceof MyGameFragment)) {
                    resetButtons(POSITION_STATISTICS);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, MyGameFragment.newInstance()).commit();
                }
            }
        });

        mImageButtonProfile = findViewById(R.id.imgBtnProfile);
        mImageButtonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentProfile = getSupportFragmentManager().findFragmentById(R.id.container);

                if (!(fragmentProfile instanceof UpdateFragment)) {
                    resetButtons(POSITION_PROFILE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, UpdateFragment.newInstance(true, true)).commit();
                }
            }
        });

        mImageButtonRanking = findViewById(R.id.imgRanking);
        mImageButtonRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentRanking = getSupportFragmentManager().findFragmentById(R.id.container);

                if (!(fragmentRanking instanceof RankingFragment)) {
                    resetButtons(POSITION_RANKING);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, RankingFragment.newInstance()).commit();
                }
            }
        });

        mImageButtonGame = findViewById(R.id.imgBtnGame);
        mImageButtonGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentGame = getSupportFragmentManager().findFragmentById(R.id.container);

                if (!(fragmentGame instanceof GameFragment)) {
                    resetButtons(POSITION_GAME);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, GameFragment.newInstance()).commit();
                }
            }
        });
        // Simulates a tap so the game screen and its highlighted icon are the initial state; this
        // must come after every button is found, because resetButtons touches all five.
        mImageButtonGame.performClick();

        LocalBroadcastManager.getInstance(this).registerReceiver(summaryBroadcastReceiver, new IntentFilter(PRESENT_SUMMARY));
        LocalBroadcastManager.getInstance(this).registerReceiver(showGameBroadcastReceiver, new IntentFilter(PRESENT_GAME));
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleMenuButtonsBroadcastReceiver, new IntentFilter(TOGGLE_MENU));

        // Same preferences file and key that storeSolvedGame writes.
        SharedPreferences prefs = getSharedPreferences("es.lannerio.verba7:Preferences", MODE_PRIVATE);
        String prefAsString = prefs.getString(PREFERENCES_GAMES, "");

        try {
            JSONArray json = new JSONArray(prefAsString);
            for (int i = 0; i < json.length(); i++) {
                listOfSolvedGames.add(json.get(i).toString());
            }
        } catch (Exception e) {
            // If parsing fails for any reason, the list is replaced by an empty one, which also
            // drops ids added before the failure.
            listOfSolvedGames = new ArrayList<>();
            Timber.e(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gameID != null) {
            // Clearing the id afterwards makes the summary appear only once, not on every later
            // resume.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SummaryFragment.newInstance(gameID, 0)).commit();
            gameID = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registrations in onCreate so no broadcast reaches this activity after it
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(summaryBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showGameBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleMenuButtonsBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Forward the result to the fragments that handle it
        if (currentFragment instanceof SummaryFragment ||
                currentFragment instanceof RankingFragment ||
                currentFragment instanceof SolitaireFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resetButtons(int position) {
        // Every icon is first set back to its normal drawable so that exactly one ends up
        // highlighted.
        mImageButtonGame.setImageResource(R.drawable.icona_joc);
        mImageButtonRanking.setImageResource(R.drawable.icona_ranquing);
        mImageButtonInfo.setImageResource(R.drawable.boto_ajuda);
        mImageButtonProfile.setImageResource(R.drawable.icona_perfil);
        mImageButtonStatistics.setImageResource(R.drawable.icona_el_meu_joc);

        switch (position) {
            case POSITION_PROFILE:
                mImageButtonProfile.setImageResource(R.drawable.icona_perfil_clicat);
                break;
            case POSITION_GAME:
                mImageButtonGame.setImageResource(R.drawable.icona_joc_clicat);
                break;
            case POSITION_RANKING:
                mImageButtonRanking.setImageResource(R.drawable.icona_ranquing_clicat);
                break;
            case POSITION_STATISTICS:
                mImageButtonStatistics.setImageResource(R.drawable.icona_el_meu_joc_clicat);
                break;
            // Covers POSITION_INFO and any unknown value, so an out-of-range position highlights
            // the info button.
            default:
                mImageButtonInfo.setImageResource(R.drawable.boto_ajuda_clicat);
                break;
        }

        Verba7Application.setPosition(position);
    }

    /**
     * Appends the id and rewrites the whole list as JSON, e.g. list ["12"] plus 34 stores
     * ["12","34"]; there is no duplicate check, so storing 34 again adds it twice. Returns the
     * result of the synchronous commit, false if the write failed.
     */
    public boolean storeSolvedGame(int gameid) {
        listOfSolvedGames.add(String.valueOf(gameid));
        JSONArray json = new JSONArray(listOfSolvedGames);
        SharedPreferences prefs = getSharedPreferences("es.lannerio.verba7:Preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCES_GAMES, json.toString());
        return edit.commit();
    }

    public void loadGameScreen() {
        resetButtons(POSITION_GAME);
        // commitAllowingStateLoss lets this run from a broadcast even after the activity state was
        // saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, GameFragment.newInstance()).commitAllowingStateLoss();
    }

    private void toggleMenuButtons(boolean playGame) {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout, so the screen does
        // not shift when they are hidden.
        int visibility = playGame ? View.VISIBLE : View.INVISIBLE;
        mImageButtonProfile.setVisibility(visibility);
        mImageButtonGame.setVisibility(visibility);
        mImageButtonRanking.setVisibility(visibility);
        mImageButtonStatistics.setVisibility(visibility);
        mImageButtonInfo.setVisibility(visibility);
    }
}
