/*
 * Non-cancelable dialog shown after a success, with a header and a subheader built from string
 * resources. The header holds a position string chosen by the number of attempts used, and the
 * subheader holds the remaining seconds. Its close button broadcasts
 * CurrentGameFragment.GO_TO_SUMMARY through the constructor context's local broadcast manager,
 * then dismisses the dialog.
 */
package es.lannerio.verba7.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import es.lannerio.verba7.CurrentGameFragment;
import es.lannerio.verba7.R;

import java.util.Locale;

public class SuccessAlert extends Dialog {

	private int mRemainingSeconds = 0;
	private int mPositionIndex = 0;
	private final Context mContext;

	public SuccessAlert(Context context, int remainingSeconds, int attemptsUsed) {
		super(context, R.style.Theme_Dialog);

		mRemainingSeconds = remainingSeconds;

		// Turns a 1-based attempt count into a 0-based array index, clamped below at zero: 3
		// attempts gives index 2, while 0 or a negative count gives 0.
		if (attemptsUsed - 1 < 0)
			mPositionIndex = 0;
		else
			mPositionIndex = attemptsUsed - 1;

		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog Parameters
		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set Layout
		setContentView(R.layout.alert_success);

		TextView headerTextView = this.findViewById(R.id.txtHeader);
		// The position string is read from this array at mPositionIndex, so the array needs an
		// entry for every attempt count passed in.
		String[] positions = mContext.getResources().getStringArray(R.array.success_alert_position);
		String header = String.format("%s %s %s",
				mContext.getResources().getString(R.string.success_alert_header_message_1),
				positions[mPositionIndex],
				mContext.getResources().getString(R.string.success_alert_header_message_2));
		// A fixed Spanish locale is passed only here because %d output follows the locale, while
		// the header formats strings only.
		String subheader = String.format(new Locale("es"), "%s %d %s",
				mContext.getResources().getString(R.string.success_alert_subheader_message_1),
				mRemainingSeconds,
				mContext.getResources().getString(R.string.success_alert_subheader_message_2));
		headerTextView.setText(header);
		TextView subheaderTextView = this.findViewById(R.id.txtSubheader);
		subheaderTextView.setText(subheader);

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent goToSummary = new Intent(CurrentGameFragment.GO_TO_SUMMARY);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(goToSummary);
				dismiss();
			}
		});

		Window window = getWindow();
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
