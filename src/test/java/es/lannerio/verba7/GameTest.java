/*
 * Robolectric tests of the main screen: the tabs, the game tab's two countdowns with their sound
 * and alarm, the alert for a game that has not started, the previous game, playing until success
 * or out of tries, the summary and its sharing, and solitaire. Each test opens MainActivity
 * through AppTest.main for a saved player with the given languages. It changes the server's games
 * with api.setGame or direct API calls and drives the screen with clicks and simulated seconds. It
 * waits on views or on the request paths AppTest records, and reads private fields such as media
 * players by reflection.
 */
package es.lannerio.verba7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import es.lannerio.verba7.alert.NotPublishedAlert;
import es.lannerio.verba7.alert.RecordAlert;
import es.lannerio.verba7.alert.SuccessAlert;
import es.lannerio.verba7.alert.WrongAnswerAlert;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.User;
import es.lannerio.verba7.model.Verba7Application;
import es.lannerio.verba7.notifications.SpanishLocalNotificationReceiver;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Main screen, game tab, countdowns, previous game, play, summary, solitaire. */
public class GameTest extends AppTest {

    /**
     * Countdown fragments are found by the id of the layout that holds them, firstGameLayout or
     * secondGameLayout.
     */
    private static ChronoFragment chrono(MainActivity main, int layout) {
        return (ChronoFragment) main.getSupportFragmentManager().findFragmentById(layout);
    }

    /**
     * Joins the six digit views into parsedSeconds' form without colons: 427 seconds shows as
     * "000707".
     */
    private static String shownTime(View chrono) {
        int[] ids = {R.id.txtHour1, R.id.txtHour2, R.id.txtMinute1, R.id.txtMinute2, R.id.txtSecond1, R.id.txtSecond2};
        StringBuilder time = new StringBuilder();
        for (int id : ids) time.append(((TextView) chrono.findViewById(id)).getText());
        return time.toString();
    }

    /**
     * Robolectric records which drawable resource built the image, so icons compare by resource
     * id.
     */
    private static int drawable(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The summary's "response" field is read as the game's correct answer, so a test can send it.
     */
    private String answer(MainActivity main, int layout) {
        return (String) call("games/language/summary", "id", User.getInstance().getUserId(),
                "game_id", String.valueOf(chrono(main, layout).getGame().getGameID())).get("response");
    }

    /**
     * Waits until the send button is enabled again, which the test takes to mean the reply has
     * been handled.
     */
    private void send(MainActivity main, String answer) {
        ((EditText) main.findViewById(R.id.editTextAnswer)).setText(answer);
        click(main, R.id.imgBtnSend);
        waitFor(() -> main.findViewById(R.id.imgBtnSend).isEnabled());
    }

    /** Pauses and resumes the main screen, as another window over it does, and waits for the new countdowns. */
    private ChronoFragment reload(MainActivity main) {
        // Cleared first, so the wait below sees only the games request made by this resume.
        answered.clear();
        controller.pause().resume();
        waitFor(() -> answered.contains("games"));
        // One more idle lets fragments created from the reply attach before they are read.
        idle();
        return chrono(main, R.id.firstGameLayout);
    }

    private CurrentGameFragment play(MainActivity main) {
        // Tapping the first countdown opens CurrentGameFragment; the question text fills in once
        // its request returns.
        chrono(main, R.id.firstGameLayout).getView().performClick();
        CurrentGameFragment play = (CurrentGameFragment) shown(main);
        waitFor(() -> text(main, R.id.questionTextView).length() > 0);
        return play;
    }

    @Test
    public void tabsSwapTheFragmentMarkTheIconAndPushRegisters() throws Exception {
        MainActivity main = main("1");
        assertTrue(shown(main) instanceof GameFragment);
        assertEquals(R.drawable.icona_joc_clicat, drawable(main, R.id.imgBtnGame));
        // Each row pairs a tab button with the drawable it shows while selected; fragments lists
        // the fragment each opens, in the same order.
        int[][] tabs = {{R.id.imgBtnInfo, R.drawable.boto_ajuda_clicat}, {R.id.imgRanking, R.drawable.icona_ranquing_clicat},
                {R.id.imgBtnStatistics, R.drawable.icona_el_meu_joc_clicat}, {R.id.imgBtnProfile, R.drawable.icona_perfil_clicat}};
        Class<?>[] fragments = {HelpFragment.class, RankingFragment.class, MyGameFragment.class, UpdateFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i][0]);
            assertEquals(fragments[i], shown(main).getClass());
            assertEquals(tabs[i][1], drawable(main, tabs[i][0]));
            // The game icon returns to its plain drawable whenever another tab is chosen.
            assertEquals(R.drawable.icona_joc, drawable(main, R.id.imgBtnGame));
        }
        // Profile was the last tab clicked, so the shared position holds it.
        assertEquals(MainActivity.POSITION_PROFILE, Verba7Application.getPosition().intValue());
        assertTrue(main.findViewById(R.id.adView).isShown());
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        // Push registration saves the push user id under the PushNotificationController
        // preferences.
        waitFor(() -> playerId.equals(app.getSharedPreferences("PushNotificationController", 0).getString("user_id", "")));
        // Launching again with no push user id runs the start path where push has not subscribed
        // yet; the test only needs it to finish without an exception.
        setStatic(OneSignal.class, "userId", null); // push not subscribed yet
        launch(MainActivity.class);
    }

    @Test
    public void gameTabOrdersCountdownsTicksAndSetsAlarmForFutureGame() throws Exception {
        // "1|2" gives both game languages, so both countdowns fill.
        MainActivity main = main("1|2");
        ChronoFragment first = chrono(main, R.id.firstGameLayout), second = chrono(main, R.id.secondGameLayout);
        assertEquals(1, first.getGame().getLanguageID().intValue());
        assertEquals(2, second.getGame().getLanguageID().intValue());
        // Read before ticking, so the expected display after three seconds can be derived from it.
        int end = first.getGame().getSecondsToEnd();
        tick(3);
        // The running game shows three seconds less: an end of 427 becomes 424, displayed as
        // "000704".
        assertEquals(Verba7Application.parsedSeconds(end - 3).replace(":", ""), shownTime(first.getView()));
        // The second countdown shows its time to start, compared with the value read after the
        // ticks.
        assertEquals(Verba7Application.parsedSeconds(second.getGame().getSecondsToStart()).replace(":", ""), shownTime(second.getView()));
        assertTrue(main.findViewById(R.id.alertLayout).isShown());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.no_games).getVisibility());
        // The game tab plays a countdown sound while a game runs.
        MediaPlayer countdown = (MediaPlayer) field(shown(main), "mMediaPlayer");
        assertTrue(countdown.isPlaying());
        // Calls made in a wrong player state now behave as on a device, so later checks meet
        // device behaviour.
        shadowOf(countdown).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Exactly one alarm is set, and its intent targets SpanishLocalNotificationReceiver.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(SpanishLocalNotificationReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // After this change to the server's game and a reload, the first countdown hides, the
        // second keeps ticking, and the sound stops.
        api.setGame(1, -1, 3);
        first = reload(main);
        second = chrono(main, R.id.secondGameLayout);
        int start = second.getGame().getSecondsToStart();
        tick(4);
        assertEquals(Verba7Application.parsedSeconds(start - 4).replace(":", ""), shownTime(second.getView()));
        assertEquals(View.INVISIBLE, first.getView().getVisibility());
        assertFalse(countdown.isPlaying());
        // Another change of the game brings the sound back after one tick.
        api.setGame(1, -5, 60);
        reload(main);
        tick(1);
        assertTrue(countdown.isPlaying());

        // Leaving only language 2 on the server gives one game, shown in the first layout while
        // the second hides.
        call("profile/update", "id", User.getInstance().getUserId(), "languages", "2");
        ChronoFragment only = reload(main);
        start = only.getGame().getSecondsToStart();
        tick(2);
        assertEquals(2, only.getGame().getLanguageID().intValue());
        assertEquals(Verba7Application.parsedSeconds(start - 2).replace(":", ""), shownTime(only.getView()));
        assertEquals(View.INVISIBLE, chrono(main, R.id.secondGameLayout).getView().getVisibility());
    }

    @Test
    public void tappingCountdownOpensGameSummaryOrNotPublishedAlert() throws Exception {
        MainActivity main = main("1|2");
        ChronoFragment second = chrono(main, R.id.secondGameLayout);
        // The second game has not started, so a tap opens the alert with its time to start in the
        // "HH:MM:SS" form.
        second.getView().performClick();
        Dialog alert = dialog();
        assertTrue(alert instanceof NotPublishedAlert && alert.isShowing());
        assertEquals(Verba7Application.parsedSeconds(second.getGame().getSecondsToStart()),
                ((TextView) alert.findViewById(R.id.textView)).getText().toString());
        alert.findViewById(R.id.imgBtnSend).performClick();

        // Marking the running game solved makes a tap open its summary instead of play.
        main.storeSolvedGame(chrono(main, R.id.firstGameLayout).getGame().getGameID());
        chrono(main, R.id.firstGameLayout).getView().performClick();
        assertTrue(shown(main) instanceof SummaryFragment);
        // Clearing the solved list and returning to the game tab lets the same tap start play.
        main.getListOfSolvedGames().clear();
        click(main, R.id.imgBtnGame);
        waitFor(() -> main.findViewById(R.id.txtSecond2) != null);
        play(main);
    }

    @Test
    public void previousGameShowsQuestionThenAnswerAndGoesBack() throws Exception {
        MainActivity main = main("1");
        // btnImage inside a countdown opens the previous game.
        chrono(main, R.id.firstGameLayout).getView().findViewById(R.id.btnImage).performClick();
        assertTrue(shown(main) instanceof PreviousGameFragment);
        waitFor(() -> text(main, R.id.textView).length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button).getVisibility());
        // The button reveals the answer and hides itself.
        click(main, R.id.button);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button).getVisibility());
        assertTrue(main.findViewById(R.id.answer).isShown());
        assertTrue(text(main, R.id.answer).length() > 0);
        click(main, R.id.imgBtn);
        assertTrue(shown(main) instanceof GameFragment);
    }

    @Test
    public void playMarksWrongTriesThenSuccessLeadsToSummaryAndStoresGame() throws Exception {
        MainActivity main = main("1");
        // Read before play so the correct answer can be sent later.
        String answer = answer(main, R.id.firstGameLayout);
        int gameId = chrono(main, R.id.firstGameLayout).getGame().getGameID();
        CurrentGameFragment playing = play(main);
        answered.clear();
        // Pausing and resuming during play fetches the active game again; the game object then
        // keeps counting down.
        controller.pause().resume();
        waitFor(() -> answered.contains("games/language/active"));
        Game game = (Game) field(playing, "currentGame");
        int end = game.getSecondsToEnd();
        tick(3);
        // getSecondsToEnd drops by the simulated seconds, so the game object counts down itself.
        assertEquals(end - 3, game.getSecondsToEnd().intValue());
        send(main, "no");
        assertTrue(dialog() instanceof WrongAnswerAlert);
        // The alert's extra text stays gone while tries remain; it appears only when none are
        // left, as the next test checks.
        assertEquals(View.GONE, dialog().findViewById(R.id.textView).getVisibility());
        // The first try is marked spent and the second as current.
        assertEquals(R.drawable.intent_gastat, drawable(main, R.id.intent1ImageView));
        assertEquals(R.drawable.intent_actual, drawable(main, R.id.intent2ImageView));

        send(main, answer);
        SuccessAlert success = (SuccessAlert) dialog();
        // The header names the try that succeeded, here the second.
        assertEquals("Has encertat l'enigma al segon intent!", ((TextView) success.findViewById(R.id.txtHeader)).getText());
        success.findViewById(R.id.btnClose).performClick();
        assertTrue(shown(main) instanceof SummaryFragment);
        assertTrue(main.getListOfSolvedGames().contains(String.valueOf(gameId)));
    }

    @Test
    public void seventhWrongAnswerShowsNoTriesAlertAndTimeUpLeadsToSummary() throws Exception {
        // Changed before the screen opens, so the first game is this one; tick(61) below then runs
        // out its time.
        api.setGame(1, -5, 60);
        MainActivity main = main("1");
        play(main);
        // Seven wrong answers use up every try, each waiting for its reply.
        for (int i = 0; i < 7; i++) send(main, "no " + i);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.textView).getVisibility());
        assertEquals(R.drawable.intent_gastat, drawable(main, R.id.intent7ImageView));
        dialog().findViewById(R.id.imgBtnSend).performClick();

        // After 61 simulated seconds time is up and the summary replaces the game.
        tick(61);
        assertTrue(shown(main) instanceof SummaryFragment);
    }

    @Test
    public void summaryShowsResultsInGameLanguageAndShares() throws Exception {
        MainActivity main = main("1");
        ChronoFragment first = chrono(main, R.id.firstGameLayout);
        main.storeSolvedGame(first.getGame().getGameID());
        api.setGame(1, -600, 7200); // a new game: the old one's summary fails
        first.getView().performClick();
        // Runs the tap's transaction now, so the summary is on screen before its reply arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        // Sharing before the summary data arrives must not fail.
        click(main, R.id.imgBtnShare); // before the summary has arrived
        click(main, R.id.imgBtnGame);
        main.getSupportFragmentManager().executePendingTransactions(); // left before it arrives
        // Waits for both the failed summary reply and the rebuilt game tab.
        waitFor(() -> answered.contains("games/language/summary") && main.findViewById(R.id.txtSecond2) != null);

        first = chrono(main, R.id.firstGameLayout);
        String answer = answer(main, R.id.firstGameLayout);
        // Sends the right answer through the API, so this player is the only result: 1 player,
        // position 1, 100%.
        call("games/language/send", "id", User.getInstance().getUserId(), "game_id", String.valueOf(first.getGame().getGameID()), "response", answer);
        main.storeSolvedGame(first.getGame().getGameID());
        first.getView().performClick();
        waitFor(() -> text(main, R.id.txtAnswer).length() > 0);
        assertEquals(answer, text(main, R.id.txtAnswer));
        assertEquals("1", text(main, R.id.txtPlayers));
        assertEquals("1", text(main, R.id.txtPosition));
        assertEquals("100%", text(main, R.id.txtOk));
        // The heading is the Catalan text, matching the language 1 game.
        assertEquals("Resultat del joc", text(main, R.id.textView31));
        String points = text(main, R.id.txtPoints);

        click(main, R.id.imgBtnShare);
        // The share dialog logs its content under the ShareDialog tag; the text carries the
        // position and the points shown on screen.
        assertEquals("stand-in share: Verba7 | He quedat en la posició 1 i he obtingut " + points
                + " punts a Verba7! | http://www.game.example/ca/", ShadowLog.getLogsForTag("ShareDialog").get(0).msg);
        click(main, R.id.btnSolitaire);
        // Solitaire hides the game tab button until the player leaves it.
        assertTrue(shown(main) instanceof SolitaireFragment);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgBtnGame).getVisibility());
    }

    @Test
    public void solitaireCountsHitsAndTriesThenRecordAlertPlaysAgainOrReturnsToGameTab() throws Exception {
        MainActivity main = main("1");
        click(main, R.id.btnSoltaireCA);
        SolitaireFragment solitaire = (SolitaireFragment) shown(main);
        waitFor(() -> text(main, R.id.questionTextView).length() > 0);
        // The first solitaire question comes from the server.
        assertEquals("Té dents però no mossega.", text(main, R.id.questionTextView));
        tick(1);
        // Minutes and seconds read 07:06 one simulated second after solitaire starts.
        assertEquals("0706", text(main, R.id.txtMinute1) + text(main, R.id.txtMinute2) + text(main, R.id.txtSecond1) + text(main, R.id.txtSecond2));

        ((EditText) main.findViewById(R.id.editTextAnswer)).setText("pinta");
        click(main, R.id.imgBtnSend);
        // A right answer raises hits to 1 and plays the success sound.
        waitFor(() -> text(main, R.id.txtHits).equals("1"));
        assertTrue(((MediaPlayer) field(solitaire, "mSuccessSound")).isPlaying());
        ((EditText) main.findViewById(R.id.editTextAnswer)).setText("no");
        click(main, R.id.imgBtnSend);
        // A wrong answer spends the first try and plays the wrong-answer sound.
        waitFor(() -> drawable(main, R.id.intent1ImageView) == R.drawable.intent_gastat);
        assertTrue(((MediaPlayer) field(solitaire, "mWrongSound")).isPlaying());

        click(main, R.id.btnTancar);
        waitFor(() -> dialog() instanceof RecordAlert);
        Dialog record = dialog();
        // The record part is visible after this round with one hit; after the next round with no
        // hits it is gone.
        assertEquals(View.VISIBLE, record.findViewById(R.id.relativeRecord).getVisibility());
        record.findViewById(R.id.imgBtnShareFB).performClick();
        idle();
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("He resolt 1 enigmes al joc en solitari"));
        // Stopping and restarting the screen must not send the finish request again: it is sent
        // once.
        controller.pause().stop(); // the share screen covers the game
        controller.restart().resume();
        assertEquals(1, Collections.frequency(sent, "solitarie/finish/"));
        record.findViewById(R.id.imgBtnAgain).performClick();
        // Play again resets hits to 0 and closes the record alert.
        waitFor(() -> text(main, R.id.txtHits).equals("0") && !record.isShowing());
        click(main, R.id.btnTancar);
        waitFor(() -> dialog() != record);
        assertEquals(View.GONE, dialog().findViewById(R.id.relativeRecord).getVisibility());
        dialog().findViewById(R.id.imgBtnClose).performClick();
        // Closing returns to the game tab, and the game button shows again.
        assertTrue(shown(main) instanceof GameFragment);
        assertTrue(main.findViewById(R.id.imgBtnGame).isShown());
        // END is the state after release(), so leaving solitaire releases its sounds.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(solitaire, "mSuccessSound")).getState());
    }
}
