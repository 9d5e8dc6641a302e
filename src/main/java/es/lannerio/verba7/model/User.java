/*
 * Keeps one process-wide user profile as a lazily created singleton and moves it between three
 * forms: server JSON, a JSON string in SharedPreferences, and the object's own fields.
 * userFromJSON overwrites all fields at once. retrieveUser feeds it from storage, and
 * retrieveProfile feeds it from the network before storeUser writes the result back. removeUser
 * drops both the singleton and the stored string, so the next getInstance returns an empty
 * profile. The two language flags are read either as booleans or as 0/1 integers under alternate
 * keys, but are always written back as booleans.
 */
package es.lannerio.verba7.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class User {

    private String userId;
    private String username;
    private String email;
    private String devicetoken;
    private String cp;
    private String city;
    private ArrayList<Statistics> statistics = new ArrayList<>();
    private Boolean catala = false;
    private Boolean castella = false;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getDevicetoken() {
        return devicetoken;
    }

    public String getCp() {
        return cp;
    }

    public String getCity() {
        return city;
    }

    private ArrayList<Statistics> getStatistics() {
        return statistics;
    }

    public Boolean getCatala() {
        return catala;
    }

    public Boolean getCastella() {
        return castella;
    }

    public void setDevicetoken(String newDevicetoken) {
        this.devicetoken = newDevicetoken;
    }

    private void setUserId(String newUserId) {
        this.userId = newUserId;
    }

    private void setUsername(String newUsername) {
        this.username = newUsername;
    }

    public void setEmail(String newEmail) {
        this.email = newEmail;
    }

    private void setCp(String newCP) {
        this.cp = newCP;
    }

    private void setCity(String newCity) {
        this.city = newCity;
    }

    private void setStatistics(ArrayList<Statistics> newStatistics) {
        this.statistics = newStatistics;
    }

    private void setCatala(Boolean newCatala) {
        this.catala = newCatala;
    }

    private void setCastella(Boolean newCastella) {
        this.castella = newCastella;
    }

    private User() {
    }

    // Creates the instance on first use, so a fresh object has null strings, an empty statistics
    // list and both flags false; after removeUser the next call builds a new one.
    public static synchronized User getInstance() {
        if (mInstance == null) {
            mInstance = new User();
        }
        return mInstance;
    }


    // Only clears the static reference; anyone still holding the old object keeps its data.
    private void setNullInstance() {
        mInstance = null;
    }


    // Every field is overwritten: a key that is missing or JSON null resets its field to "" or
    // false instead of keeping the previous value.
    public static void userFromJSON(JSONObject jsonObject) {

        String userId = "";
        String username = "";
        String email = "";
        String devicetoken = "";
        String cp = "";
        String city = "";
        ArrayList<Statistics> statistics = new ArrayList<>();
        Boolean catala = false;
        Boolean castella = false;

        // Values are parsed into locals first and the setters run only after every key has been
        // read, so a JSONException partway through, such as a non-boolean "catala", leaves the
        // singleton entirely unchanged.
        try {
            if (!jsonObject.isNull(USER_ID)) {
                userId = jsonObject.getString(USER_ID);
            }
            if (!jsonObject.isNull(EMAIL)) {
                email = jsonObject.getString(EMAIL);
            }
            if (!jsonObject.isNull(USERNAME)) {
                username = jsonObject.getString(USERNAME);
            }
            if (!jsonObject.isNull(DEVICETOKEN)) {
                devicetoken = jsonObject.getString(DEVICETOKEN);
            }
            if (!jsonObject.isNull(CP)) {
                cp = jsonObject.getString(CP);
            }
            if (!jsonObject.isNull(CITY)) {
                city = jsonObject.getString(CITY);
            }
            if (!jsonObject.isNull(LANGUAGES)) {
                // The bare languages array is wrapped as {"stats": [...]} before being passed on,
                // since statisticsFromJSON takes a JSONObject.
                JSONArray statisticsJSONArray = jsonObject.getJSONArray(LANGUAGES);
                JSONObject jsonStatistics = new JSONObject();
                jsonStatistics.put(STATS, statisticsJSONArray);
                statistics = Statistics.statisticsFromJSON(jsonStatistics);
            }
            // The boolean key wins when present; otherwise the integer key is used and only 1
            // counts as true, so lang1_active of 0 or 2 gives false. Copies written by userToJson
            // always take the boolean branch.
            if (!jsonObject.isNull(CATALA)) {
                catala = jsonObject.getBoolean(CATALA);
            } else if (!jsonObject.isNull(LANG1)) {
                catala = jsonObject.getInt(LANG1) == 1;
            }
            if (!jsonObject.isNull(CASTELLA)) {
                castella = jsonObject.getBoolean(CASTELLA);
            } else if (!jsonObject.isNull(LANG2)) {
                castella = jsonObject.getInt(LANG2) == 1;
            }

            // Writes go through getInstance, so if removeUser has cleared the singleton, a new
            // instance is created here and filled.
            User.getInstance().setUserId(userId);
            User.getInstance().setUsername(username);
            User.getInstance().setEmail(email);
            User.getInstance().setDevicetoken(devicetoken);
            User.getInstance().setCp(cp);
            User.getInstance().setCity(city);
            User.getInstance().setStatistics(statistics);
            User.getInstance().setCatala(catala);
            User.getInstance().setCastella(castella);

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    // Uses the same preferences file and key as retrieveUser and removeUser; commit writes
    // synchronously and returns false if the write failed.
    public Boolean storeUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCES_USER, User.this.userToJson());
        return editor.commit();
    }

    // Emits the same keys userFromJSON reads, with flags as booleans and statistics under
    // "languages", so a stored user round-trips through it.
    private String userToJson() {
        JSONObject attributesJsonObject = new JSONObject();
        try {
            attributesJsonObject.put(USER_ID, userId);
            attributesJsonObject.put(EMAIL, email);
            attributesJsonObject.put(USERNAME, username);
            attributesJsonObject.put(CP, cp);
            attributesJsonObject.put(CITY, city);
            attributesJsonObject.put(DEVICETOKEN, devicetoken);
            attributesJsonObject.put(CATALA, catala);
            attributesJsonObject.put(CASTELLA, castella);
            JSONArray jsonArray = new JSONArray();
            for (Statistics stats : statistics) {
                jsonArray.put(stats.statisticToJSON());
            }
            attributesJsonObject.put(LANGUAGES, jsonArray);
        } catch (JSONException e) {
            Timber.e(e);
        }
        return attributesJsonObject.toString();
    }

    // Restores the singleton from the stored string. A value that does not parse, including the
    // empty placeholder written below, throws, is only logged, and leaves the singleton as it is.
    static void retrieveUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        if (settings.contains(PREFERENCES_USER)) {
            String userString = settings.getString(PREFERENCES_USER, "");
            JSONObject userJsonObject = null;
            try {
                userJsonObject = new JSONObject(userString);
            } catch (JSONException e) {
                Timber.e(e);
            }
            if (userJsonObject != null) {
                User.userFromJSON(userJsonObject);
            }
        } else {
            // First run: stores an empty placeholder so later calls find the key; it never parses,
            // so nothing is loaded until storeUser overwrites it.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFERENCES_USER, "");
            editor.apply();
        }
    }

    // TextUtils.isEmpty treats null as empty, so a fresh or just-reset profile counts as logged
    // out.
    public Boolean isUserLogged() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(userId);
    }

    // Asynchronous. On success the singleton's fields are replaced and persisted, unless this user
    // was removed in the meantime. Errors go to
    // NetworkSingleton.errorResponse with no further handling here.
    public void retrieveProfile(final Context context) {
        Map<String, String> params = new HashMap<>();
        // The server identifies the profile solely by the current user id.
        params.put(USER_ID, userId);
        CustomRequest jsonRequest = new CustomRequest(NetworkSingleton.URL_PROFILE, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // If removeUser ran before the response arrived, this user is gone and
                        // the reply is dropped.
                        if (mInstance != User.this) {
                            return;
                        }
                        userFromJSON(json);
                        // userFromJSON has just filled this same instance, so storing it persists
                        // the new profile.
                        getInstance().storeUser(context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        NetworkSingleton.errorResponse(err, context, null);
                    }
                });

        NetworkSingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }


    // Clearing the reference first makes any pending retrieveProfile response see a different
    // instance and drop itself. Returns the result of the synchronous commit.
    public boolean removeUser(Context context) {
        setNullInstance();

        SharedPreferences settings = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        return settings.edit().remove(PREFERENCES_USER).commit();
    }

    private static User mInstance;
    // Resolves to "es.lannerio.verba7:User". Renaming the class changes the key and orphans any
    // stored profile.
    private static final String PREFERENCES_USER = "es.lannerio.verba7:" + User.class.getSimpleName();
    private static final String USER_ID = "user_id";
    private static final String STATS = "stats";
    private static final String USERNAME = "username";
    private static final String EMAIL = "email";
    public static final String DEVICETOKEN = "usertoken";
    private static final String CP = "cp";
    private static final String CITY = "city";
    private static final String LANGUAGES = "languages";
    private static final String CASTELLA = "castella";
    private static final String CATALA = "catala";
    private static final String LANG1 = "lang1_active";
    private static final String LANG2 = "lang2_active";
}
