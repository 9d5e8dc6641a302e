/*
 * Non-cancelable dialog that shows a seconds count formatted by Verba7Application.parsedSeconds.
 * setSeconds works before or after the dialog is created: onCreate reads mSeconds, and later calls
 * update the text directly. Its only button hides the dialog rather than dismissing it.
 */
package es.lannerio.verba7.alert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import es.lannerio.verba7.R;
import es.lannerio.verba7.model.Verba7Application;

public class NotPublishedAlert extends Dialog {

	private TextView timeTextView = null;
	private int mSeconds = 0;

	public NotPublishedAlert(Context context, int seconds) {
		super(context, R.style.Theme_Dialog);
		mSeconds = seconds;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog Parameters
		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set Layout
		setContentView(R.layout.alert_not_published);

		// Kept in a field so setSeconds can refresh the text; it stays null until onCreate runs,
		// which is why setSeconds checks it first.
		timeTextView = this.findViewById(R.id.textView);
		timeTextView.setText(Verba7Application.parsedSeconds(mSeconds));

		// Send and exit
		findViewById(R.id.imgBtnSend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotPublishedAlert.this.hide();
			}
		});

		// Set dialog width
		Window window = getWindow();
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public void setSeconds(int seconds) {
		mSeconds = seconds;
		if (timeTextView != null)
			timeTextView.setText(Verba7Application.parsedSeconds(mSeconds));
	}
}
