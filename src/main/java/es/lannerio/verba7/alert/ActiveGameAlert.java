/*
 * Shows an activity-based alert about a game in progress. Closing it just finishes the activity,
 * while the go-to-game button first broadcasts MainActivity.PRESENT_GAME locally and then
 * finishes.
 */
package es.lannerio.verba7.alert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import es.lannerio.verba7.BaseActivity;
import es.lannerio.verba7.MainActivity;
import es.lannerio.verba7.R;

public class ActiveGameAlert extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_active_game_alert);

		// Close button
		findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Go to game button
		findViewById(R.id.btnGoToGame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.PRESENT_GAME);
				// The intent is sent in-process through LocalBroadcastManager, so only receivers
				// registered there for this action get it; the send comes before finish() so it
				// leaves before the activity closes.
				LocalBroadcastManager.getInstance(ActiveGameAlert.this).sendBroadcast(intent);

				finish();
			}
		});
	}
}
