package es.lannerio.verba7.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.lannerio.verba7.helpers.LanguageManager;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: parsing of the API's replies, the stored user, times and languages. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void gameParsesWrappedAndBareGamesAndRejectsErrorsAndBadValues() throws Exception {
        Game wrapped = Game.gameFromJSON(json("{game: {id: 7, language_id: 2, question: 'Q', seconds_start_at: -5, seconds_end_at: 60, resolved: 1, intents: 3}}"));
        assertEquals(7, wrapped.getGameID().intValue());
        assertEquals("Q", wrapped.getQuestion());
        assertTrue(wrapped.getResolved());
        assertEquals(3, wrapped.getIntents().intValue());
        Game bare = Game.gameFromJSON(json("{id: 8, resolved: false, start_at: '2026-12-17 10:00:00'}"));
        assertFalse(bare.getResolved());
        assertTrue(bare.startGameTimestamp() > 0);
        assertNull(Game.gameFromJSON(json("{id: 8, resolved: 0}")).getQuestion());
        assertFalse(Game.gameFromJSON(json("{id: 8}")).getResolved());
        assertNull(Game.gameFromJSON(json("{id: 8, resolved: '1'}")).getResolved());
        assertNull(Game.gameFromJSON(json("{error_code: 5, error_msg: 'no'}")));
        assertNull(Game.gameFromJSON(json("{id: 'abc'}")));
        assertEquals(0, Game.gameFromJSON(json("{id: 1, start_at: 'tomorrow'}")).startGameTimestamp());

        assertEquals(3, Game.gamesFromJSON(json("{games: [{id: 1}, {error_code: 1}, {id: 3}]}")).size());
        assertNull(Game.gamesFromJSON(json("{games: [{id: 1}, {error_code: 1}]}")).get(1));
        assertTrue(Game.gamesFromJSON(json("{}")).isEmpty());
    }

    @Test
    public void summaryReadsNumbersAndNumericStringsAndZeroesBadStrings() throws Exception {
        Game summary = Game.gameSummaryFromJSON(json("{response: 'neu', total_participants: '12', ok_participants: 75,"
                + " ko_participants: 'x', position: 2, points: '540'}"));
        assertEquals("neu", summary.getResponse());
        assertEquals(12, summary.getTotalParticipants().intValue());
        assertEquals(75, summary.getOkParticipants().intValue());
        assertEquals(0, summary.getKoParticipants().intValue());
        assertEquals(540, summary.getPoints().intValue());
        assertNull(Game.gameSummaryFromJSON(json("{position: true}")).getPosition());
    }

    @Test
    public void rankingSplitsUserTopMiddleAndBottomSections() throws Exception {
        Ranking ranking = Ranking.rankingFromJSON(json("{ranking: [{position: 12, username: 'me'}, {position: -2}, {position: 1}, {position: 2},"
                + " {position: -1}, {position: 11}, {username: 'no position'}, {position: 13}, {position: -1}, {position: 30}, {position: -1}, {position: 40}]}"));
        assertEquals("me", ranking.getUser().getUsername());
        assertEquals(2, ranking.getTopPlayers().size());
        assertEquals(2, ranking.getMidPlayers().size());
        assertEquals(13, ranking.getMidPlayers().get(1).getPosition().intValue());
        assertEquals(1, ranking.getBotPlayers().size());
        assertNull(Ranking.rankingFromJSON(json("{}")).getUser());
    }

    @Test
    public void statisticsParseAndFormatPointsWithThousandsDot() throws Exception {
        Statistics stats = Statistics.statisticsFromJSON(json("{stats: [{language_id: 1, wins: '3/10', participations: '10/12', points: '4500'}]}")).get(0);
        assertEquals("1", stats.getLanguageID());
        assertEquals("3/10", stats.getWins());
        assertEquals("4.500", stats.getPointsString());
        assertEquals("999", Statistics.statisticFromJSON(json("{points: 999}")).getPointsString());
        assertEquals("1234.567", Statistics.statisticFromJSON(json("{points: 1234567}")).getPointsString());
        assertNull(Statistics.statisticFromJSON(json("{points: 'many', language_id: 2}")).getLanguageID());
        assertTrue(Statistics.statisticsFromJSON(json("{}")).isEmpty());
    }

    @Test
    public void userParsesServerFlagsAndRoundTripsThroughStoredCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User.userFromJSON(json("{user_id: '42', email: 'a@b.cat', username: 'anna', cp: '08001', city: 'Vic',"
                + " lang1_active: 1, lang2_active: 2, languages: [{language_id: '1', points: 10}]}"));
        User user = User.getInstance();
        assertTrue(user.getCatala());
        assertFalse(user.getCastella());
        assertTrue(user.isUserLogged());
        assertTrue(user.storeUser(context));

        User.userFromJSON(json("{user_id: null, email: 'x'}"));
        assertFalse(User.getInstance().isUserLogged());
        User.retrieveUser(context);
        assertEquals("42", User.getInstance().getUserId());
        assertEquals("anna", User.getInstance().getUsername());
        assertTrue(User.getInstance().getCatala());

        assertTrue(user.removeUser(context));
        assertFalse(User.getInstance().isUserLogged());
        assertTrue(User.getInstance().storeUser(context));
    }

    @Test
    public void parsedSecondsGivesHoursMinutesAndSeconds() {
        assertEquals("00:07:07", Verba7Application.parsedSeconds(427));
        assertEquals("27:46:40", Verba7Application.parsedSeconds(100000));
        assertEquals("00:00:00", Verba7Application.parsedSeconds(-3));
    }

    @Test
    public void languageStoresDeviceLanguageOnceThenKeepsTheChoice() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(LanguageManager.isCatalan(context));
        LanguageManager.setSpanish(context);
        assertTrue(LanguageManager.isSpanish(context));
        assertEquals("es", Locale.getDefault().getLanguage());
        LanguageManager.setDefaultLanguage(context);
        assertTrue(LanguageManager.isSpanish(context));
        assertEquals("Entrar", context.getString(es.lannerio.verba7.R.string.login));
    }
}
