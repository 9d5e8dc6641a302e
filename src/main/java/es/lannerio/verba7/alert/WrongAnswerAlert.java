/*
 * Non-cancelable dialog for a wrong answer whose content depends on two flags. The extra text view
 * stays visible only when noIntents is true, and the message switches to the time-up string when
 * timeUp is true. Its button dismisses the dialog in every case.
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

public class WrongAnswerAlert extends Dialog {

	private boolean hasNoIntents = false;
	private boolean timeIsUp = false;

	public WrongAnswerAlert(Activity context, boolean noIntents, boolean timeUp) {
		super(context, R.style.Theme_Dialog);

		hasNoIntents = noIntents;
		timeIsUp = timeUp;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dialog Parameters
		setCancelable(false);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Set Layout
        setContentView(R.layout.alert_wrong_answer);

        if (!hasNoIntents)
        	this.findViewById(R.id.textView).setVisibility(View.GONE);

		// Both flags can be true together; the time-up message then shows alongside the extra
		// text.
		if (timeIsUp) {
			// Title
			TextView txtMessage = this.findViewById(R.id.txtMessage);
			txtMessage.setText(R.string.times_is_up);
		}

		// Send and exit
		this.findViewById(R.id.imgBtnSend).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (timeIsUp)
					WrongAnswerAlert.this.dismiss();

				WrongAnswerAlert.this.dismiss();
			}
		});
		
		Window window = getWindow();
	    if (window != null)
	    	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
