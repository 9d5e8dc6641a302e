package es.lannerio.verba7;

import android.support.v7.app.AppCompatActivity;

import es.lannerio.verba7.model.Verba7Application;

/**
 * Base Activity.
 * <p/>
 * Reports every resume and pause of the Activity to the application.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Every subclass reports each resume and pause to the application, after the framework call
     * completes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Verba7Application.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Verba7Application.activityPaused();
    }
}
