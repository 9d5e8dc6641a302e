/*
 * Sends a forgotten-password request for an email address typed by the user. The button runs
 * validate, which builds the request parameters or shows a ValidationAlert and returns an empty
 * map; only a non-empty map reaches sendForgotRequest. The reply listener dismisses the progress
 * dialog and, when the server reports the mail as sent, shows the message and an alert whose
 * dismissal returns to LoginActivity; failures are reported through toasts or
 * NetworkSingleton.errorResponse.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.alert.ValidationAlert;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.LanguageManager;
import es.lannerio.verba7.helpers.NetworkSingleton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ForgotActivity extends BaseActivity {

	private EditText mEmailEditText = null;
	private ProgressDialog mProgressDialog = null;
	private TextView mTxtMessage = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		
		Button button = findViewById(R.id.btnForgot);
		button.setOnClickListener(forgot);
		
		mEmailEditText = findViewById(R.id.editTextEmail);
		
		mTxtMessage = findViewById(R.id.txtMessage);
	}

	/**
	 * VALIDATE AND SEND REQUEST TO THE SERVER
	 */

	private final View.OnClickListener forgot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty map is how validate signals a failed check.
			HashMap<String, String> parameters = validate();
			if (!parameters.isEmpty()) {
				sendForgotRequest(parameters);
			}
		}
	};

	/**
	 * VALIDATION OF THE EDIT TEXTS
	 */

	private HashMap<String, String> validate() {
		// On success the map holds the language and the email; on failure a new empty map replaces
		// it after the alert.
		HashMap<String, String> parameters = new HashMap<>();

		String email = mEmailEditText.getText().toString().trim();

		String message = "";

		// "1" is sent unless LanguageManager.isSpanish reports Spanish, in which case "2" is sent.
		String languageID = "1";
		if (LanguageManager.isSpanish(this)) {
			languageID = "2";
		}

		parameters.put("language", languageID);

		// Example: blank input adds the no-email message and shows the alert; a non-blank string
		// that Patterns.EMAIL_ADDRESS rejects adds the wrong-email message instead.
		if (TextUtils.isEmpty(email)) {
			message += getResources().getString(R.string.validation_no_email) + "\n";
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			message += getResources().getString(R.string.validation_email_wrong) + "\n";
		} else {
			parameters.put("email", email);
		}

		if (!TextUtils.isEmpty(message)) {
			ValidationAlert alert = new ValidationAlert(this, message);
			alert.show();
			// A fresh map is needed because the language entry was already added, which would
			// otherwise make the caller send the request.
			parameters = new HashMap<>();
		}

		return parameters;
	}

	/**
	 * METHOD TO SEND THE REQUEST
	 */

	private void sendForgotRequest(HashMap<String, String> parameters) {
		// The dialog cannot be cancelled; it is closed by the reply listener or passed to the
		// error handler.
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.sending), true, false);

		CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_FORGOT, parameters, jsonObjectListener, errorListener);
		NetworkSingleton.getInstance(this).addToRequestQueue(customRequest);
	}

	/** LISTENERS */

	private final Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonObject) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (jsonObject != null) {
				// Any error_code, a "sended" of false and a parse failure all show the same
				// no-connection toast; a reply without "sended" only closes the dialog.
				if (!jsonObject.isNull("error_code")) {
					Toast.makeText(ForgotActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
				} else {
					try {
						if (!jsonObject.isNull("sended")) {
							if(jsonObject.getBoolean("sended")) {
								mTxtMessage.setVisibility(View.VISIBLE);
								showValidationAlert();
							} else {
								Toast.makeText(ForgotActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
							}
						}
					} catch (JSONException e) {
						Timber.e(e);
						Toast.makeText(ForgotActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			NetworkSingleton.errorResponse(volleyError, ForgotActivity.this, mProgressDialog);
		}
	};

	private void showValidationAlert() {
		ValidationAlert alert = new ValidationAlert(this, getString(R.string.forgot_ok_message));
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent i = new Intent(ForgotActivity.this, LoginActivity.class);
				// Combined with finish(), this returns to the login screen and closes any
				// activities above it in the task.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		alert.show();
	}
}
