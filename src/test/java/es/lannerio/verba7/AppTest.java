/*
 * Base class for the Robolectric tests. Before each test it starts an ApiStandIn and points the
 * JVM's HTTP proxy properties at its port. It resets the User and NetworkSingleton singletons so
 * no state crosses tests, and it hooks the new Volley queue to record each request's path in sent
 * and answered. After each test it cancels all requests and stops the server. The helpers drive
 * activities, run the main looper, reach private fields, and call the API directly to set up data
 * or act as another player.
 */
package es.lannerio.verba7;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ApiStandIn;

/**
 * Runs the app on Robolectric against the API stand-in, reached through the JVM's HTTP proxy
 * setting, so BuildConfig.BASE_URL stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiStandIn api;
    protected Application app;
    /**
     * Set only by main(); tests that pause and resume the main screen use it.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * Queue of the NetworkSingleton built for this test, read by reflection.
     */
    protected RequestQueue queue;
    /** Paths of the app's requests, as queued and as answered. */
    protected final List<String> sent = new CopyOnWriteArrayList<>(), answered = new CopyOnWriteArrayList<>();

    @Before
    public void startApi() throws Exception {
        // 0 is passed; the port to use is read back with api.port() below.
        api = new ApiStandIn(0);
        // Volley's HttpURLConnection stack honours these properties, so every request goes to the
        // local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        // Singletons outlive a test in the same JVM; clearing them makes getInstance build new
        // ones, so the queue read below belongs to this test.
        setStatic(User.class, "mInstance", null);
        setStatic(NetworkSingleton.class, "mInstance", null);
        // Robolectric's MediaPlayer needs media info for each source; every source gets a 600000
        // ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        app = RuntimeEnvironment.getApplication();
        queue = (RequestQueue) field(NetworkSingleton.getInstance(app), "mRequestQueue");
        queue.addRequestEventListener((request, event) -> {
            // Strips BASE_URL so paths compare as "games" or "profile/update"; this assumes every
            // request URL starts with it.
            String path = request.getUrl().substring(BuildConfig.BASE_URL.length());
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(path);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(path);
        });
    }

    @After
    public void stopApi() {
        // Cancelled requests deliver nothing, so no reply to this test's requests runs during the
        // next one.
        queue.cancelAll(request -> true); // no late reply reaches the next test
        api.stop();
    }

    /**
     * Static fields only: null stands for the missing owner object.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only in the owner's own class, not in superclasses, so the field must be declared
     * there.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Idles the main looper until the condition holds: Volley's replies arrive through it. */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline ten seconds ahead, in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Volley delivers replies through the main looper, so idling runs pending callbacks
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails once the deadline has passed; the condition has already been tested after the
            // last idle.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // Short sleep gives Volley's network threads time between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the stand-in directly, as a second player or to set up data. */
    protected Map<String, Object> call(String path, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Reads pairs of key and value; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return api.call(path, params);
    }

    /** Registers a player with a full profile and logs them in through the stored user, as a saved login does. */
    protected String savedLogin(String email, String languages) throws Exception {
        String id = (String) call("register", "email", email, "password", "pw").get("user_id");
        // The username is the part of the email before the @; languages pass through as given,
        // such as "1" or "1|2".
        call("profile/update", "id", id, "username", email.split("@")[0], "city", "Girona", "cp", "17001", "languages", languages);
        User.userFromJSON(new org.json.JSONObject(ApiStandIn.json(call("profile", "user_id", id))));
        // Stored in preferences, so a later start finds a saved login.
        User.getInstance().storeUser(app);
        return id;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, so clicking a view
        // without a handler fails the test.
        assertTrue(view.performClick());
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tick(int seconds) {
        // Advances the looper's clock, which runs delayed messages such as the one-second
        // countdown updates.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    protected static Fragment shown(FragmentActivity activity) {
        // Idles first so transactions committed by a click have run before the container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens MainActivity for a saved player of the given languages and waits for the game tab's games. */
    protected MainActivity main(String languages) throws Exception {
        savedLogin("maria@verba7.example", languages);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        // txtSecond2 only exists once a countdown view is inflated, which needs the games reply.
        waitFor(() -> main.findViewById(R.id.txtSecond2) != null);
        return main;
    }

    protected static Dialog dialog() {
        idle();
        // Latest dialog created, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }
}
