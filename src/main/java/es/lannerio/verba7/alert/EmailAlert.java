/*
 * Dialog that asks for a new email and checks that it is non-empty and matches Android's email
 * pattern. If a check fails, a ValidationAlert gives the reason. A valid email is posted with the
 * user id through the shared Volley queue. A reply without error_code saves it in the User
 * singleton, stores the user, copies it into the host activity's editTextEmail if that view
 * exists, and closes the dialog. A reply with error_code only shows a toast.
 */
package es.lannerio.verba7.alert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.R;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Dialog to change the user's email. The new email is checked as the register form checks it and
 * sent to profile/update; on success it is stored and shown in the profile's email field.
 */
public class EmailAlert extends Dialog {

	/**
	 * Host activity, used for strings, toasts, the request queue and the lookup of the profile's
	 * email field.
	 */
	private final Activity mActivity;
	private EditText mEmailEditText = null;

	public EmailAlert(Activity context) {
		super(context, R.style.Theme_Dialog);

		mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_email);

		mEmailEditText = findViewById(R.id.editTextEmail);

		findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		findViewById(R.id.imgBtnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so input of only spaces counts as empty and surrounding spaces
				// don't fail the pattern.
				String email = mEmailEditText.getText().toString().trim();
				String message = null;
				if (TextUtils.isEmpty(email)) {
					message = mActivity.getString(R.string.validation_no_email);
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					message = mActivity.getString(R.string.validation_email_wrong);
				}

				if (message != null) {
					new ValidationAlert(mActivity, message).show();
				} else {
					sendEmail(email);
				}
			}
		});

		Window window = getWindow();
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	private void sendEmail(final String email) {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", User.getInstance().getUserId());
		params.put("email", email);

		CustomRequest request = new CustomRequest(NetworkSingleton.URL_PROFILE_UPDATE, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// isNull is true both for a missing key and for a JSON null, so only an error_code
				// with a value counts as failure; the dialog then stays open.
				if (!response.isNull("error_code")) {
					Toast.makeText(mActivity, R.string.no_connection, Toast.LENGTH_LONG).show();
				} else {
					User.getInstance().setEmail(email);
					User.getInstance().storeUser(mActivity);
					// Looks in the activity's layout, not the dialog's, to reach the profile
					// form's field with the same id; null when the activity shows no such view.
					EditText profileEmail = mActivity.findViewById(R.id.editTextEmail);
					if (profileEmail != null) {
						profileEmail.setText(email);
					}
					dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP failures go to the shared handler, and the dialog stays open.
				NetworkSingleton.errorResponse(error, mActivity, null);
			}
		});
		NetworkSingleton.getInstance(mActivity).addToRequestQueue(request);
	}
}
