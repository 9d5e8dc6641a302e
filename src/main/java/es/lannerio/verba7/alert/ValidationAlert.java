/*
 * Dialog that shows the message passed to its constructor and is dismissed by its close button. It
 * neither hides the title nor calls setCancelable(false), so the platform defaults apply to both.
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

public class ValidationAlert extends Dialog {

	private String message = null;

	public ValidationAlert(Context context, String msg) {
		super(context, R.style.Theme_Dialog);

		message = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_validation);

		TextView textView = this.findViewById(R.id.txtMessage);
		textView.setText(message);

		findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ValidationAlert.this.dismiss();
			}
		});

		// Set dialog width
		Window window = getWindow();
		// getWindow can return null, so the full-width layout is applied only when a window
		// exists.
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
