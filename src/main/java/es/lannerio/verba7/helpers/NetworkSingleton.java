/*
 * Gives the app one shared Volley request queue and a common handler for failed requests.
 * getInstance lazily builds the single instance, whose constructor keeps the application Context
 * and creates the queue at once; callers then hand any Volley request to addToRequestQueue. The
 * URL_ constants are relative path segments, and the base address they are joined to is not set
 * here. errorResponse is static and needs no instance: it logs the error, shows its message and
 * closes a given progress dialog.
 */
package es.lannerio.verba7.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import timber.log.Timber;

/**
 * Custom singleton to make network connectors to our Verba7 API
 */
public final class NetworkSingleton {

    /**
     * Paths carry no leading slash; only the three solitaire paths end with a slash.
     */
    public static final String URL_CURRENT_GAME = "games/language/active";
    public static final String URL_PREVIOUS_GAMES = "onegame";
    public static final String URL_MY_GAME = "profile/stats";
    public static final String URL_SEND_RESPONSE = "games/language/send";
    public static final String URL_SUMMARY = "games/language/summary";
    public static final String URL_PROFILE = "profile";
    public static final String URL_PROFILE_UPDATE = "profile/update";
    public static final String URL_LOGIN = "login";
    public static final String URL_REGISTER = "register";
    public static final String URL_FORGOT = "password";
    public static final String URL_RANKING = "ranking7";
    public static final String URL_RANKING_ANUAL = "ranking7-anual";
    public static final String URL_GAMES = "games";
    public static final String URL_UPDATE_TOKEN = "updatetoken";
    public static final String URL_LOGOUT = "logout";
    public static final String URL_SOLITAIRE_START = "solitarie/start/";
    public static final String URL_SOLITAIRE_RESPONSE = "solitarie/response/";
    public static final String URL_SOLITAIRE_FINISH = "solitarie/finish/";

    /**
     * There is one instance per process. Only the application Context of the first getInstance()
     * call is kept, and later contexts are ignored.
     */
    private static NetworkSingleton mInstance;
    private RequestQueue mRequestQueue;
    private Context mCtx;

    private NetworkSingleton(Context context) {
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads making the first call together cannot build two instances and
     * two queues; the context argument matters only on that first call.
     */
    public static synchronized NetworkSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkSingleton(context);
        }
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Generic over the response type so any Request subclass can be queued; the queue then runs
     * the request and delivers its callbacks.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Accepts a null context or dialog: the toast is skipped without a context or when the error
     * has no message, and the dialog is dismissed only while it is still showing, so a second call
     * does nothing to it.
     */
    public static void errorResponse(VolleyError volleyError, Context context, ProgressDialog progressDialog) {

        Timber.e(volleyError);

        if (context != null && volleyError.getMessage() != null) {
            Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
