/*
 * Robolectric tests of the account screens against the local API server that AppTest starts. They
 * cover starting the app with a saved user, logging in, registering, asking for a new password and
 * completing the profile. Each test types into fields and clicks buttons, waits for Volley replies
 * with waitFor, and checks the next started activity, a toast or the text of the latest
 * ValidationAlert. Expected texts are the app's Catalan strings, apart from the Spanish login
 * string in the first test.
 */
package es.lannerio.verba7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import es.lannerio.verba7.alert.ValidationAlert;
import es.lannerio.verba7.model.User;
import es.lannerio.verba7.model.Verba7Application;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, register, forgot password, complete the profile. */
public class AccountTest extends AppTest {

    /**
     * Sets the field's text directly, as typing would, without key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Takes the intent Robolectric recorded for the next started activity off its list and returns
     * a short name such as ".MainActivity"; it throws if nothing was started.
     */
    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Assumes the latest dialog is a ValidationAlert; the cast fails otherwise.
     */
    private static String validationMessage() {
        ValidationAlert alert = (ValidationAlert) dialog();
        return ((android.widget.TextView) alert.findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void startRestoresSavedUserAndLanguageThenSkipsLogin() throws Exception {
        // Saves a full profile and stores the user, sets the stored locale to "es", then drops the
        // in-memory User, so onCreate must bring both back from preferences.
        savedLogin("maria@verba7.example", "1");
        app.getSharedPreferences("es.lannerio.verba7:Preferences", 0).edit().putString("es.lannerio.verba7:LOCALE", "es").commit();
        setStatic(User.class, "mInstance", null);

        ((Verba7Application) app).onCreate();

        assertEquals("maria@verba7.example", User.getInstance().getEmail());
        // The login string is resolved after onCreate, which applied the stored "es" locale.
        assertEquals("Entrar", app.getString(R.string.login));
        // A non-empty push user id shows that onCreate started push.
        assertTrue(com.onesignal.OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId().length() > 0);
        LoginActivity login = launch(LoginActivity.class);
        // With a saved user the login screen finishes at once and forwards to MainActivity.
        assertTrue(login.isFinishing());
        assertEquals(".MainActivity", nextActivity(login));
    }

    private static LoginActivity typeLogin(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void loginShowsServersErrorOrOpensMainOrUpdateByUsername() throws Exception {
        // The server rejects the password, and its message reaches a toast.
        typeLogin("jugador1@verba7.example", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Correu o contrasenya incorrectes", ShadowToast.getTextOfLatestToast());

        LoginActivity login = typeLogin("jugador1@verba7.example", "secret");
        waitFor(login::isFinishing);
        assertEquals(".MainActivity", nextActivity(login));

        // Clears the user of the last successful login before the next one.
        setStatic(User.class, "mInstance", null);
        // Registers through the API with no username, so the login that follows must route to
        // UpdateActivity.
        call("register", "email", "nou@verba7.example", "password", "pw");
        LoginActivity noUsername = typeLogin("nou@verba7.example", "pw");
        waitFor(noUsername::isFinishing);
        assertEquals(".UpdateActivity", nextActivity(noUsername));
    }

    @Test
    public void registerValidatesThenOpensUpdateActivity() {
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.editTextEmail, "not-an-email");
        click(register, R.id.btnRegister);
        // One alert lists both problems, each ending in a newline: the invalid email, then the
        // missing password.
        assertEquals("El correu electrònic no és vàlid.\nEscriu la contrasenya.\n", validationMessage());

        type(register, R.id.editTextEmail, "nova@verba7.example");
        type(register, R.id.editTextPassword, "pw");
        click(register, R.id.btnRegister);
        waitFor(register::isFinishing);
        assertEquals(".UpdateActivity", nextActivity(register));
        // Logging in through the API with the same credentials shows the account exists on the
        // server.
        assertEquals("nova@verba7.example", call("login", "email", "nova@verba7.example", "password", "pw").get("email"));
    }

    @Test
    public void forgotPasswordValidatesThenConfirmsAndReturnsToLogin() {
        ForgotActivity forgot = launch(ForgotActivity.class);
        click(forgot, R.id.btnForgot);
        // With an empty email field only the missing-email message appears.
        assertEquals("Escriu el teu correu electrònic.\n", validationMessage());
        dialog().dismiss();

        type(forgot, R.id.editTextEmail, "jugador1@verba7.example");
        click(forgot, R.id.btnForgot);
        // Polls until the server's reply has been handled and txtMessage is on screen.
        waitFor(() -> forgot.findViewById(R.id.txtMessage).isShown());
        assertEquals("T'hem enviat un correu per recuperar la contrasenya.", validationMessage());
        dialog().dismiss();
        // After the confirmation is dismissed, idling runs the pending work that starts
        // LoginActivity and finishes this screen.
        idle();
        assertEquals(".LoginActivity", nextActivity(forgot));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void completeProfileValidatesThenOpensMainAndCloses() {
        // Registers without a username and loads that profile into User, so UpdateActivity opens
        // on an incomplete profile.
        String id = (String) call("register", "email", "nou@verba7.example", "password", "pw").get("user_id");
        User.userFromJSON(new org.json.JSONObject(call("profile", "user_id", id)));
        UpdateActivity update = launch(UpdateActivity.class);
        idle();
        // "08O01" holds a letter O, so the postal code is invalid; username and city stay empty.
        type(update, R.id.editTextCP, "08O01");
        click(update, R.id.btnRegister);
        // One alert lists every empty or invalid field in form order, each line ending in a
        // newline.
        assertEquals("Escriu el nom d'usuari.\nEscriu la població.\nEscriu un codi postal vàlid.\n"
                + "Tria almenys un idioma de joc.\n", validationMessage());
        dialog().dismiss();

        type(update, R.id.editTextUsername, "nou");
        type(update, R.id.editTextCity, "Vic");
        type(update, R.id.editTextCP, "08500");
        // Picks only the Spanish game; the checks below show castella set and catala false.
        click(update, R.id.imgBtnGameES);
        click(update, R.id.btnRegister);
        waitFor(update::isFinishing);
        assertEquals(".MainActivity", nextActivity(update));
        assertEquals("nou", User.getInstance().getUsername());
        assertTrue(User.getInstance().getCastella());
        assertFalse(User.getInstance().getCatala());
    }
}
