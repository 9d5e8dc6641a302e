package es.lannerio.verba7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private LoginActivity typeLogin(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        typeLogin("jugador1@verba7.example", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Correu o contrasenya incorrectes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWithUsernameOpensMainActivity() {
        LoginActivity login = typeLogin("jugador1@verba7.example", "secret");
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
