/*
 * Registers a new account from an email and a password. The register button runs validate, which
 * collects every problem into one alert and returns an empty map on any error; otherwise a
 * progress dialog opens and the parameters are posted to the register URL. The response handler
 * closes the dialog and shows a connection toast when the reply has an error_code or leaves the
 * User singleton not logged in, and on success opens UpdateActivity and finishes. A second button
 * opens ForgotActivity.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.alert.ValidationAlert;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private EditText mEmailEditText = null;
    private EditText mPasswordEditText = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * An empty map means validation failed, so no request is sent; the dialog is shown before
     * sending so the response handler can dismiss it.
     */
    private final View.OnClickListener registerPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> parameters = validate();

            if (!parameters.isEmpty()) {
                mProgressDialog = ProgressDialog.show(RegisterActivity.this, null, getResources().getString(R.string.registring), true, false);
                sendRegisterRequest(parameters);
            }
        }
    };

    private final View.OnClickListener forgotPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(RegisterActivity.this, ForgotActivity.class));
        }
    };

    private final Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            // Dismissed without a null check, since the only path to a request sets the dialog
            // first in registerPressed.
            mProgressDialog.dismiss();

            // A null reply only closes the dialog, with no message.
            if (jsonObject != null) {
                // isNull is true when the key is absent or JSON null, so any other error_code
                // value counts as failure.
                if (!jsonObject.isNull("error_code")) {
                    Toast.makeText(RegisterActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                } else {
                    // The outcome is judged through the User singleton afterwards, not from this
                    // call's return.
                    User.userFromJSON(jsonObject);

                    if (User.getInstance().isUserLogged()) {
                        startActivity(new Intent(RegisterActivity.this, UpdateActivity.class));

                        // Finishing removes the register screen from the back stack, so Back from
                        // UpdateActivity does not return here.
                        finish();
                    } else {
                        Toast.makeText(RegisterActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            NetworkSingleton.errorResponse(volleyError, RegisterActivity.this, mProgressDialog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Button register = findViewById(R.id.btnRegister);
        register.setOnClickListener(registerPressed);

        Button forgot = findViewById(R.id.btnForgot);
        forgot.setOnClickListener(forgotPressed);

        mEmailEditText = findViewById(R.id.editTextEmail);
        mPasswordEditText = findViewById(R.id.editTextPassword);
    }

    /**
     * Both fields are checked before returning, so an empty email and an empty password give a
     * two-line message; with both valid the map holds email and password.
     */
    private HashMap<String, String> validate() {
        HashMap<String, String> parameters = new HashMap<>();

        String message = "";

        // Both values are trimmed, so leading or trailing spaces in the password are not sent.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            message += getResources().getString(R.string.validation_no_email) + "\n";
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message += getResources().getString(R.string.validation_email_wrong) + "\n";
        } else {
            parameters.put("email", email);
        }

        if (TextUtils.isEmpty(password)) {
            message += getResources().getString(R.string.validation_no_password) + "\n";
        } else {
            parameters.put("password", password);
        }

        if (!TextUtils.isEmpty(message)) {
            ValidationAlert alert = new ValidationAlert(this, message);
            alert.show();
            // Any error discards the field that did pass, so the caller sees an empty map and
            // sends nothing.
            parameters = new HashMap<>();
        }

        return parameters;
    }

    private void sendRegisterRequest(HashMap<String, String> parameters) {
        // The prepared listeners are shared by every request: success goes to jsonObjectListener
        // and failures to errorListener with the current dialog.
        CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_REGISTER, parameters, jsonObjectListener , errorListener);

        NetworkSingleton.getInstance(RegisterActivity.this).addToRequestQueue(customRequest);
    }

}
