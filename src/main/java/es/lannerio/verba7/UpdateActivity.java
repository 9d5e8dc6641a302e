/*
 * Shows UpdateFragment in the container and finishes when a local broadcast with the
 * FINISH_ACTIVITY action arrives, so code that holds no reference to the activity can still close
 * it. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package es.lannerio.verba7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Completes the profile after register, or after a login without username. Closes itself when
 * UpdateFragment broadcasts FINISH_ACTIVITY.
 */
public class UpdateActivity extends BaseActivity {

    public static final String FINISH_ACTIVITY = "es.lannerio.verba7.FINISH_ACTIVITY";

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(FINISH_ACTIVITY));

        // Only on a first start: after recreation the fragment manager restores the existing
        // UpdateFragment, and replacing it would create a new one without its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, UpdateFragment.newInstance(false, false)).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the broadcast manager keeps a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
}
