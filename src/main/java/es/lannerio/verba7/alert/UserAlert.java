/*
 * Read-only dialog that fills its text views from the Player given at construction and closes on
 * its close button; it sends no request and changes no state.
 */
package es.lannerio.verba7.alert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import es.lannerio.verba7.R;
import es.lannerio.verba7.model.Player;

/**
 * Dialog with a ranking player's username, city, position, points and statistics.
 */
public class UserAlert extends Dialog {

	/**
	 * Only read in onCreate, so it must be non-null by the time the dialog is shown.
	 */
	private final Player mPlayer;

	public UserAlert(Activity context, Player player) {
		super(context, R.style.Theme_Dialog);

		mPlayer = player;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_user);

		((TextView) findViewById(R.id.txtUsername)).setText(mPlayer.getUsername());
		((TextView) findViewById(R.id.txtCity)).setText(mPlayer.getCity());
		((TextView) findViewById(R.id.txtNumber)).setText(String.valueOf(mPlayer.getPosition()));
		((TextView) findViewById(R.id.txtPoints)).setText(String.format("%s %s", mPlayer.getPoints(), getContext().getString(R.string.points)));
		((TextView) findViewById(R.id.txtMessage)).setText(mPlayer.showStatistics(getContext()));

		findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Stretches the dialog to the screen width while its height follows the content.
		Window window = getWindow();
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
