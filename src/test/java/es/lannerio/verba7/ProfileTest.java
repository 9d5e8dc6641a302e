package es.lannerio.verba7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.lannerio.verba7.alert.ActiveGameAlert;
import es.lannerio.verba7.alert.EmailAlert;
import es.lannerio.verba7.alert.UserAlert;
import es.lannerio.verba7.alert.ValidationAlert;
import es.lannerio.verba7.helpers.LanguageManager;
import es.lannerio.verba7.model.Player;
import es.lannerio.verba7.model.Ranking;
import es.lannerio.verba7.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

/** Ranking, my game, profile, help, local notification. */
public class ProfileTest extends AppTest {

    private static ListView list(MainActivity main) {
        idle();
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static int background(android.view.View row) {
        return ((ColorDrawable) row.findViewById(R.id.relativeLayout).getBackground()).getColor();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void rankingShowsSectionsCitySearchAndPlayerStatistics() throws Exception {
        MainActivity main = main("1|2");
        click(main, R.id.imgRanking);
        ListView list = list(main);
        assertEquals(R.drawable.bandera_catalana, shadowOf(main.findViewById(R.id.imgBtnCat).getBackground()).getCreatedFromResId());
        assertEquals(19, list.getCount());
        assertNull(((Player) list.getItemAtPosition(10)).getUsername());
        assertNull(((Player) list.getItemAtPosition(15)).getUsername());
        android.view.View seventh = list.getAdapter().getView(6, null, list);
        assertEquals("", ((TextView) seventh.findViewById(R.id.txtNumber)).getText().toString());
        assertEquals(R.drawable.medalla_7_ranq, shadowOf(((android.widget.ImageView) seventh.findViewById(R.id.imgBadge)).getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(main, R.color.lily_white), background(list.getAdapter().getView(18, null, list)));
        assertEquals("81", text(main, R.id.txtNumber));
        assertEquals("maria", text(main, R.id.txtUsername));

        list.performItemClick(null, 0, 0);
        assertTrue(dialog() instanceof UserAlert);
        assertEquals("jugador1", dialogText(R.id.txtUsername));
        assertEquals("Partides jugades: 60/60\nVictòries: 30/60\nPunts: 7987", dialogText(R.id.txtMessage));
        dialog().dismiss();
        click(main, R.id.relativeLayout);
        assertEquals("maria", dialogText(R.id.txtUsername));
        dialog().dismiss();

        click(main, R.id.btnCity);
        ((EditText) main.findViewById(R.id.editTextAnswer)).setText("17001");
        click(main, R.id.button);
        waitFor(() -> list.getCount() == 13);
        android.view.View mine = list.getAdapter().getView(12, null, list);
        assertEquals("maria", ((TextView) mine.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.fire_brick), background(mine));
        assertEquals(ContextCompat.getColor(main, R.color.porcelain), background(list.getAdapter().getView(1, null, list)));

        click(main, R.id.btnAnual);
        waitFor(() -> list.getCount() == 19);
        assertEquals("2999", ((Player) list.getItemAtPosition(0)).getPoints());

        ((RankingFragment) shown(main)).showRanking(Ranking.rankingFromJSON(new JSONObject(ApiStandIn.json(
                call("ranking7", "id", User.getInstance().getUserId(), "language_id", "1", "codipostal", "25001")))));
        list.performItemClick(null, 0, 0);
        assertEquals("jugador3", dialogText(R.id.txtUsername));
    }

    @Test
    public void myGameShowsWinsPlayedAndPointsOfChosenLanguage() throws Exception {
        User.userFromJSON(new JSONObject(ApiStandIn.json(call("login", "email", "jugador3@verba7.example", "password", "secret"))));
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.txtSecond2) != null);
        click(main, R.id.imgBtnStatistics);
        waitFor(() -> text(main, R.id.txtPoints).length() > 0);
        assertEquals("29/58", text(main, R.id.txtWins));
        assertEquals("58/58", text(main, R.id.txtTotal));
        assertEquals("7.793", text(main, R.id.txtPoints));
        click(main, R.id.imgBtnCast);
        waitFor(() -> text(main, R.id.txtPoints).equals("7.780"));
        assertEquals(R.drawable.bandera_catalana_clicat, shadowOf(main.findViewById(R.id.imgBtnCat).getBackground()).getCreatedFromResId());
    }

    @Test
    public void profileShowsFormAndVersionThenUpdatesAndSwitchesLanguageAndSound() throws Exception {
        MainActivity main = main("1");
        click(main, R.id.imgBtnProfile);
        waitFor(() -> main.findViewById(R.id.editTextEmail).hasOnClickListeners());
        assertEquals("maria", text(main, R.id.editTextUsername));
        assertEquals("17001", text(main, R.id.editTextCP));
        assertEquals("2.2.9-39", text(main, R.id.txtVersion));
        assertEquals("El meu perfil", text(main, R.id.txtTitle));

        ((EditText) main.findViewById(R.id.editTextCity)).setText("Olot");
        click(main, R.id.btnRegister);
        waitFor(() -> "Perfil actualitzat".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Olot", User.getInstance().getCity());
        assertEquals("Olot", call("profile", "user_id", User.getInstance().getUserId()).get("city"));

        click(main, R.id.imgBtnLangES);
        assertTrue(LanguageManager.isSpanish(main));
        assertEquals("Mi perfil", app.getString(R.string.my_profile));
        click(main, R.id.imgBtnSoundKO);
        assertFalse(main.getSharedPreferences("Verba7UserPreferences", 0).getBoolean("canPlaySound", true));
        click(main, R.id.imgBtnGame);
        waitFor(() -> main.findViewById(R.id.txtSecond2) != null);
        tick(2);
        assertNull(field(shown(main), "mMediaPlayer"));

        User.userFromJSON(new JSONObject("{user_id: '999'}")); // an account the server no longer has
        answered.clear();
        click(main, R.id.imgBtnProfile);
        click(main, R.id.imgBtnInfo); // left before the reply
        waitFor(() -> answered.contains("profile"));
        assertTrue(shown(main) instanceof HelpFragment);
    }

    @Test
    public void emailChangesThroughEmailAlertAndLogoutReturnsToLogin() throws Exception {
        MainActivity main = main("1");
        click(main, R.id.imgBtnProfile);
        waitFor(() -> main.findViewById(R.id.editTextEmail).hasOnClickListeners());
        click(main, R.id.editTextEmail);
        EmailAlert alert = (EmailAlert) dialog();
        ((EditText) alert.findViewById(R.id.editTextEmail)).setText("maria@");
        alert.findViewById(R.id.imgBtnSend).performClick();
        assertTrue(dialog() instanceof ValidationAlert);
        dialog().dismiss();
        ((EditText) alert.findViewById(R.id.editTextEmail)).setText("maria.nova@verba7.example");
        alert.findViewById(R.id.imgBtnSend).performClick();
        waitFor(() -> !alert.isShowing());
        assertEquals("maria.nova@verba7.example", text(main, R.id.editTextEmail));
        assertEquals("maria.nova@verba7.example", call("profile", "user_id", User.getInstance().getUserId()).get("email"));
        assertTrue(main.getSharedPreferences("es.lannerio.verba7:Preferences", 0).getString("es.lannerio.verba7:User", "").contains("maria.nova@"));

        click(main, R.id.btnLogout);
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(User.getInstance().isUserLogged());

        savedLogin("pere@verba7.example", "1");
        answered.clear();
        User.getInstance().retrieveProfile(app);
        User.getInstance().removeUser(app); // logged out before the profile arrives
        waitFor(() -> answered.contains("profile"));
        assertFalse(User.getInstance().isUserLogged());
    }

    @Test
    public void helpTabShowsHowToPlay() throws Exception {
        MainActivity main = main("1");
        click(main, R.id.imgBtnInfo);
        android.view.ViewGroup help = (android.view.ViewGroup) ((android.view.ViewGroup) shown(main).getView()).getChildAt(0);
        assertEquals("Com es juga", ((TextView) help.getChildAt(0)).getText().toString());
        assertTrue(((TextView) help.getChildAt(1)).getText().toString().startsWith("Cada dia es publica un enigma"));
    }

    @Test
    public void alarmPostsNotificationAndOpensActiveGameAlertOutsideGameTab() throws Exception {
        MainActivity main = main("1|2");
        click(main, R.id.imgBtnProfile);
        idle();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("¡Enigma activo!", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent alertIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActiveGameAlert.class.getName(), alertIntent.getComponent().getClassName());

        ActiveGameAlert alert = Robolectric.buildActivity(ActiveGameAlert.class, alertIntent).setup().get();
        click(alert, R.id.btnGoToGame);
        assertTrue(alert.isFinishing());
        assertTrue(shown(main) instanceof GameFragment);
    }
}
