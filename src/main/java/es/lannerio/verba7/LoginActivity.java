/*
 * Signs a user in with email and password, then sends them on to the next screen. onCreate wires
 * the three buttons; if the User singleton already reports a logged-in user, it opens MainActivity
 * at once and finishes. The login listener shows a progress dialog and queues a request through
 * NetworkSingleton. The reply goes to jsonObjectListener or errorListener, and each of these
 * dismisses the dialog. A successful reply fills the User singleton, and the username then decides
 * whether UpdateActivity or MainActivity opens.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Login activity
 */

public class LoginActivity extends BaseActivity {

    private EditText mEmailEditText = null;
    private EditText mPasswordEditText = null;
    /**
     * Replaced on each login tap; the success listener dismisses it directly, while the error
     * listener hands it to NetworkSingleton.errorResponse.
     */
    private ProgressDialog mProgressDialog = null;

    private final View.OnClickListener register = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        }
    };

    private final View.OnClickListener forgot = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
        }
    };

    private final View.OnClickListener login = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The last two arguments make the dialog indeterminate and not cancelable, so it stays
            // up until one of the two listeners handles the reply.
            mProgressDialog = ProgressDialog.show(LoginActivity.this, null, getResources().getString(R.string.loginin), true, false);

            // Both fields are sent as typed, with no trimming or empty check.
            final String email = mEmailEditText.getText().toString();
            final String password = mPasswordEditText.getText().toString();

            Map<String, String> map = new HashMap<String, String>();
            map.put("email", email);
            map.put("password", password);

            CustomRequest request = new CustomRequest(NetworkSingleton.URL_LOGIN, map, jsonObjectListener, errorListener);
            NetworkSingleton.getInstance(LoginActivity.this).addToRequestQueue(request);
        }
    };

    private final Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (mProgressDialog != null) mProgressDialog.dismiss();
            if (jsonObject != null) {
                // A reply counts as a failure only when error_code and error_msg are both present
                // and not null. If error_msg can't be read as a string, the toast falls back to
                // the wrong-credentials text.
                if (!jsonObject.isNull("error_code") && !jsonObject.isNull("error_msg")) {
                    String error = getString(R.string.wrong_credentials);
                    try {
                        error = jsonObject.getString("error_msg");
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    Timber.d(jsonObject.toString());
                    //we create here a singleton from a returned json object
                    User.userFromJSON(jsonObject);
                    // If the singleton still isn't logged in after parsing, nothing else happens:
                    // the dialog is already gone and the form stays open with no message.
                    if (User.getInstance().isUserLogged()) {
                        // A username that is empty or only whitespace opens UpdateActivity
                        // instead. The profile is fetched only on the MainActivity path.
                        if (User.getInstance().getUsername().trim().length() == 0) {
                            startActivity(new Intent(LoginActivity.this, UpdateActivity.class));
                        } else {
                            User.getInstance().retrieveProfile(getApplicationContext());
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        }
                        // Runs after either branch, so Back from the next screen doesn't return to
                        // the login form.
                        finish();
                    }
                }
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            NetworkSingleton.errorResponse(volleyError, LoginActivity.this, mProgressDialog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        //setup the content view
        setContentView(R.layout.activity_login);

        mEmailEditText = findViewById(R.id.editTextEmail);
        mPasswordEditText = findViewById(R.id.editTextPassword);

        Button mLoginButton = findViewById(R.id.btnLogin);
        Button mRegisterButton = findViewById(R.id.btnRegister);
        Button mForgotButton = findViewById(R.id.btnForget);

        mLoginButton.setOnClickListener(login);
        mForgotButton.setOnClickListener(forgot);
        mRegisterButton.setOnClickListener(register);

        mRegisterButton.setHighlightColor(ContextCompat.getColor(this, R.color.fire_brick));
        mRegisterButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));

        // Checked after the listeners are set, so a user already logged in skips the form.
        // NEW_TASK is needed because the start goes through the application context, not the
        // activity.
        if (User.getInstance().isUserLogged()) {
            // Create new intent and set launch flag
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
