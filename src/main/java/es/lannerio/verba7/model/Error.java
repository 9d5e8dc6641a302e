/*
 * Builds an Error from a JSON object holding an error code and message, both read as strings. Each
 * key is optional: a missing or null key leaves its field null, and a JSON failure is logged and
 * the partly filled Error is still returned.
 */
package es.lannerio.verba7.model;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Error {

    private String errorCode;
    private String errorMessage;

    private static final String ERRORCODE = "error_code";
    private static final String ERRORMESSAGE = "error_msg";

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }


    public static Error errorFromJSON(JSONObject object) {

        Error error = new Error();

        try {
            if (!object.isNull(Error.ERRORCODE)) {
                error.errorCode = object.getString(ERRORCODE);
            }

            if (!object.isNull(Error.ERRORMESSAGE)) {
                error.errorMessage = object.getString(ERRORMESSAGE);
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        return error;
    }
}
