package es.lannerio.verba7;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The start: with the API stand-in running and the app pointed at it, Robolectric (the host) builds
 * the Application from the manifest and takes the launcher activity through create, start and
 * resume, then this prints which screen shows. Run: mvn -q test-compile exec:exec@start
 */
public class Start extends AppTest {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).create().start().resume().get();
        Activity next = Shadows.shadowOf(screen).getNextStartedActivity() == null ? screen : null;
        System.out.println("Showing: " + (next != null ? screen.getLocalClassName() + " with '"
                + ((Button) screen.findViewById(R.id.btnLogin)).getText() + "'" : "MainActivity (saved login)")
                + " - API stand-in on 127.0.0.1:" + api.port());
    }
}
