/*
 * Runs the user profile form: username, city, postal code, game languages, app language and sound.
 * Fields start from the shared User instance, and when the fragment is created with retrieveInfo a
 * profile request to the server refreshes them. The update button turns the form into a parameter
 * map through validateUpdate and posts it. The profile request and the update share one response
 * listener, which loads the JSON into User, stores it, and then either opens MainActivity or
 * reloads this fragment. App language and sound take effect at once through LanguageManager and
 * shared preferences, while the game-language toggles live only in two flags until the next
 * update.
 */
package es.lannerio.verba7;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.alert.EmailAlert;
import es.lannerio.verba7.alert.ValidationAlert;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.LanguageManager;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UpdateFragment extends Fragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate, so the flags survive when the
	 * fragment manager recreates the fragment.
	 */
	private static final String ARG_RETRIEVE_INFO = "retrieveInfo";
    private static final String ARG_SHOW_VERSION = "showVersion";

    /**
     * View tags that identify the language buttons and the sound buttons inside the shared click
     * listeners.
     */
    public static final int TAG_CATALAN = 1;
	public static final int TAG_SPANISH = 2;
	public static final int TAG_SOUND_OFF = 3;
	public static final int TAG_SOUND_ON = 4;

	/**
	 * Square toggle buttons for the game languages; their state is kept in mPlayInCat and
	 * mPlayInEs, not in the views.
	 */
	private ImageButton mGameCAButton = null;
	private ImageButton mGameESButton = null;

    private ImageButton mLangCAButton = null;
    private ImageButton mLangESButton = null;

	private ImageButton mSoundOK = null;
	private ImageButton mSoundKO = null;

	private EditText mEmailEditText = null;
	private EditText mUsernameEditText = null;
	private EditText mCityEditText = null;
	private EditText mCPEditText = null;

	private final ProgressDialog mProgressDialog = null;


    private boolean	showVersion = false;
	/**
	 * Set to true by fillUser, flipped by gameCatPressed and gameEsPressed, and read by
	 * validateUpdate to build the languages parameter.
	 */
	private boolean mPlayInCat = false;
	private boolean mPlayInEs = false;
	/**
	 * When true, onCreateView fetches the profile and a successful reply stays on this screen;
	 * when false, a successful update opens MainActivity instead.
	 */
	private boolean retrieveInfo = false;

	/**
	 * Last result of validateUpdate, null until the update button is first pressed;
	 * parseUpdateSuccess uses a non-null value to tell that a reply may follow an update and
	 * should reload the fragment.
	 */
	private HashMap<String,String> parameters = null;

    public static UpdateFragment newInstance(final boolean retrieveInfo, final boolean showVersion) {
        final UpdateFragment fragment = new UpdateFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_RETRIEVE_INFO, retrieveInfo);
        args.putBoolean(ARG_SHOW_VERSION, showVersion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UpdateFragment() {
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Passing the current field as the default keeps it false when the key is absent.
			this.retrieveInfo = getArguments().getBoolean(ARG_RETRIEVE_INFO, this.retrieveInfo);
            this.showVersion = getArguments().getBoolean(ARG_SHOW_VERSION, false);
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_update, container, false);

		final Button mRegisterButton = rootView.findViewById(R.id.btnRegister);

		this.mLangCAButton = rootView.findViewById(R.id.imgBtnLangCA);
        this.mLangCAButton.setTag(TAG_CATALAN);
		this.mLangESButton = rootView.findViewById(R.id.imgBtnLangES);
        this.mLangESButton.setTag(TAG_SPANISH);

		this.mSoundKO = rootView.findViewById(R.id.imgBtnSoundKO);
        this.mSoundKO.setTag(TAG_SOUND_OFF);
		this.mSoundOK = rootView.findViewById(R.id.imgBtnSoundOK);
		this.mSoundOK.setTag(TAG_SOUND_ON);

		this.mGameCAButton = rootView.findViewById(R.id.imgBtnGameCA);
		this.mGameESButton = rootView.findViewById(R.id.imgBtnGameES);

		this.mEmailEditText = rootView.findViewById(R.id.editTextEmail);
		this.mUsernameEditText = rootView.findViewById(R.id.editTextUsername);
		this.mCityEditText = rootView.findViewById(R.id.editTextCity);
		this.mCPEditText = rootView.findViewById(R.id.editTextCP);

        // Profile mode: shows the app version and swaps the title to the profile string.
        if(showVersion) {
            String versionName = null;
			try {
                String packageName = getActivity().getPackageName();
                final PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(packageName, 0);
                // Joins name and code, so versionName "1.2" with versionCode 7 shows "1.2-7".
                versionName = packageInfo.versionName + "-" + packageInfo.versionCode;
            } catch (final PackageManager.NameNotFoundException ignored) {
            } finally {
                // versionName stays null when the package lookup throws, and the label then keeps
                // whatever text the layout gives it.
                if(versionName != null){
                    final TextView txtVersion = rootView.findViewById(R.id.txtVersion);
                    txtVersion.setText(versionName);
                }
			}
            final TextView txtTitle = rootView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.my_profile);
        }

		mRegisterButton.setOnClickListener(this.updatePressed);
        this.mLangCAButton.setOnClickListener(this.languagePressed);
        this.mLangESButton.setOnClickListener(this.languagePressed);
		this.mGameCAButton.setOnClickListener(this.gameCatPressed);
		this.mGameESButton.setOnClickListener(this.gameEsPressed);
		this.mSoundKO.setOnClickListener(this.soundPressed);
		this.mSoundOK.setOnClickListener(this.soundPressed);


		// The form shows cached values straight away; if a retrieve request is sent, its reply
		// overwrites them through parseUpdateSuccess.
		final User user = User.getInstance();
		fillUser(user);
		if (this.retrieveInfo) {
			sendRetrieveRequest(user.getUserId());
		}


        // When neither language is reported, both buttons keep their layout images.
        if(LanguageManager.isSpanish(getActivity())){
            mLangCAButton.setImageResource(R.drawable.catala_rodo_desactivat);
            mLangESButton.setImageResource(R.drawable.castella_rodo_activat);
        }else if (LanguageManager.isCatalan(getActivity())){
            mLangCAButton.setImageResource(R.drawable.catala_rodo_activat);
            mLangESButton.setImageResource(R.drawable.castella_rodo_desactivat);
        }

		final Button logoutButton = rootView.findViewById(R.id.btnLogout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

                final HashMap<String, String> params = new HashMap<>(1);
                params.put("id", User.getInstance().getUserId());

                final CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_LOGOUT, params, logoutListener, errorListener);
                NetworkSingleton.getInstance(getActivity()).addToRequestQueue(customRequest);
			}
		});
		// Logout is offered only when this fragment is hosted outside UpdateActivity.
		if (getActivity() instanceof UpdateActivity) {
			logoutButton.setVisibility(View.GONE);
		}

		// This uses the same preferences file and key as soundPressed. Sound is on when nothing
		// has been stored yet.
		SharedPreferences settings = getActivity().getSharedPreferences("Verba7UserPreferences", Context.MODE_PRIVATE);
		final boolean canPlaySound = settings.getBoolean("canPlaySound", true);
		if (canPlaySound) {
			this.mSoundOK.setImageResource(R.drawable.altaveu_ok_activat);
			this.mSoundKO.setImageResource(R.drawable.altaveu_ko_desactivat);
		} else {
			this.mSoundOK.setImageResource(R.drawable.altaveu_ok_desactivat);
			this.mSoundKO.setImageResource(R.drawable.altaveu_ko_activat);
		}

		return rootView;
	}

	private final View.OnClickListener languagePressed = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Tags are set as Integers in onCreateView and read back through toString. Any tag
			// other than TAG_CATALAN selects Spanish.
			final int languageIdx = Integer.parseInt(v.getTag().toString());

            if(languageIdx == TAG_CATALAN){
                mLangCAButton.setImageResource(R.drawable.catala_rodo_activat);
                mLangESButton.setImageResource(R.drawable.castella_rodo_desactivat);
                LanguageManager.setCatalan(getActivity());
            }else{
                mLangCAButton.setImageResource(R.drawable.catala_rodo_desactivat);
                mLangESButton.setImageResource(R.drawable.castella_rodo_activat);
                LanguageManager.setSpanish(getActivity());
            }
		}

	};

	private final View.OnClickListener soundPressed = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			final SharedPreferences settings = getActivity().getSharedPreferences("Verba7UserPreferences", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			// Only the TAG_SOUND_ON button (mSoundOK) enables sound, and any other tag disables it.
			// Icons change only if commit succeeds, so the screen always matches the stored preference.
			final boolean canPlaySound = Integer.parseInt(v.getTag().toString()) == TAG_SOUND_ON;
			editor.putBoolean("canPlaySound", canPlaySound);
			if (editor.commit()) {
				if (canPlaySound) {
					UpdateFragment.this.mSoundOK.setImageResource(R.drawable.altaveu_ok_activat);
					UpdateFragment.this.mSoundKO.setImageResource(R.drawable.altaveu_ko_desactivat);
				} else {
					UpdateFragment.this.mSoundOK.setImageResource(R.drawable.altaveu_ok_desactivat);
					UpdateFragment.this.mSoundKO.setImageResource(R.drawable.altaveu_ko_activat);
				}
			}

		}

	};

	private final View.OnClickListener gameCatPressed = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			// The icon is chosen from the old flag value, so it shows the state the flag takes one
			// line later.
			if (UpdateFragment.this.mPlayInCat) {
				UpdateFragment.this.mGameCAButton.setImageResource(R.drawable.catala_quadrat_desactivat);
			} else {
				UpdateFragment.this.mGameCAButton.setImageResource(R.drawable.catala_quadrat_activat);
			}
			UpdateFragment.this.mPlayInCat = !UpdateFragment.this.mPlayInCat;

		}

	};

	private final View.OnClickListener gameEsPressed = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			if (UpdateFragment.this.mPlayInEs) {
				UpdateFragment.this.mGameESButton.setImageResource(R.drawable.castella_quadrat_desactivat);
			} else {
				UpdateFragment.this.mGameESButton.setImageResource(R.drawable.castella_quadrat_activat);
			}
			UpdateFragment.this.mPlayInEs = !UpdateFragment.this.mPlayInEs;

		}

	};

	private final View.OnClickListener updatePressed = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// An empty map means validation failed and the alert has already been shown, so no
			// request is sent.
			UpdateFragment.this.parameters = UpdateFragment.this.validateUpdate();
			if (!UpdateFragment.this.parameters.isEmpty()) {
				sendUpdateRequest(UpdateFragment.this.parameters);
			}
		}

	};

	/**
	 * Shared by the retrieve, update and logout requests.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(final VolleyError volleyError) {
			NetworkSingleton.errorResponse(volleyError, UpdateFragment.this.getActivity(), UpdateFragment.this.mProgressDialog);
		}

	};

	/**
	 * Serves both the profile retrieve request and the update request, so parseUpdateSuccess must
	 * handle either reply.
	 */
	private final Response.Listener<JSONObject> updateListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(final JSONObject jsonObject) {
			parseUpdateSuccess(jsonObject);
		}

	};

	private final Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(final JSONObject jsonObject) {
			parseLogoutSuccess(jsonObject);
		}

	};

	/**
	 * Collects every field error into one newline-separated message, so an empty username plus a
	 * postal code of "08a" gives two lines in a single alert. A valid form returns username, city,
	 * cp, languages and id; any error returns an empty map.
	 */
	private HashMap<String, String> validateUpdate() {

		HashMap<String, String> params = new HashMap<>();
		final String username = this.mUsernameEditText.getText().toString().trim();
		final String city = this.mCityEditText.getText().toString().trim();
		final String cp = this.mCPEditText.getText().toString().trim();

		String errorMsg = "";

		if (TextUtils.isEmpty(username)) {
			errorMsg += getResources().getString(R.string.validation_no_username) + '\n';
		} else {
			params.put("username", username);
		}
		if (TextUtils.isEmpty(city)) {
			errorMsg += getResources().getString(R.string.validation_no_city) + '\n';
		} else {
			params.put("city", city);
		}
		if (TextUtils.isEmpty(cp)) {
			errorMsg += getResources().getString(R.string.validation_no_cp) + '\n';
		} else {
			try {
				// Parsing only checks that the code is numeric and fits an int, so "99999999999"
				// fails; the trimmed string itself is sent, so a leading zero as in "08001" is
				// kept.
				Integer.parseInt(cp);
				params.put("cp", cp);
			} catch (final NumberFormatException e) {
				errorMsg += getResources().getString(R.string.validation_no_cp) + '\n';
			}
		}

		if (!this.mPlayInCat && !this.mPlayInEs) {
			errorMsg += getResources().getString(R.string.validation_no_game_language) + '\n';
		} else {
			final String languages;
			// Catalan maps to "1" and Spanish to "2", joined by a pipe when both are on.
			if (this.mPlayInCat && this.mPlayInEs) {
                languages = "1|2";
			} else if (this.mPlayInCat) {
                languages = "1";
			} else {
                languages = "2";
			}
			params.put("languages", languages);
		}

		params.put("id", User.getInstance().getUserId());

		// The map is replaced by an empty one rather than cleared of errors, so the caller's
		// isEmpty check alone decides whether to send.
		if (!TextUtils.isEmpty(errorMsg)) {
			final ValidationAlert alert = new ValidationAlert(getActivity(), errorMsg);
			alert.show();
			params = new HashMap<>();
		}

		return params;
	}

	/**
	 * Only ever sets the game flags and icons to on; a user without a language leaves the earlier
	 * flag and icon untouched. A null user leaves the form as it is.
	 */
	private void fillUser(final User user) {

		if (user != null) {
			this.mEmailEditText.setText(user.getEmail());
			this.mUsernameEditText.setText(user.getUsername());
			this.mCityEditText.setText(user.getCity());
			this.mCPEditText.setText(user.getCp());

			if(user.getCatala()) {
				this.mGameCAButton.setImageResource(R.drawable.catala_quadrat_activat);
				this.mPlayInCat = true;
			}
			if (user.getCastella()) {
				this.mGameESButton.setImageResource(R.drawable.castella_quadrat_activat);
				this.mPlayInEs = true;
			}

		}
	}

	private void sendUpdateRequest(final HashMap<String,String> params) {
		final CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_PROFILE_UPDATE, params, this.updateListener, this.errorListener);
		NetworkSingleton.getInstance(getActivity()).addToRequestQueue(customRequest);
	}

	private void sendRetrieveRequest(final String userId) {
		final HashMap<String, String> params = new HashMap<>();
		params.put("user_id", userId);
		final CustomRequest customRequest = new CustomRequest(NetworkSingleton.URL_PROFILE, params, this.updateListener, this.errorListener);
		NetworkSingleton.getInstance(getActivity()).addToRequestQueue(customRequest);
	}

	/**
	 * Makes tapping the email field open EmailAlert; this is wired up only after a successful
	 * reply in retrieve mode.
	 */
	private void setupChangeEmail() {

		this.mEmailEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				final EmailAlert emailAlert = new EmailAlert(getActivity());
				emailAlert.show();

			}
		});

	}

	/**
	 * Handles replies to both the retrieve and update requests. An error_code shows error_msg, or
	 * the no-connection text when error_msg is absent. Otherwise the reply is loaded into User and
	 * stored, and the screen then moves on, refills or reloads depending on retrieveInfo and
	 * parameters.
	 */
	private void parseUpdateSuccess(final JSONObject jsonObject) {

		if (jsonObject != null) {

			String toastMsg = null;
			if (!jsonObject.isNull("error_code")) {

				// Once the user has left the screen there is nothing to show the error on.
				if (!isAdded()) {
					return;
				}
				toastMsg = getActivity().getString(R.string.no_connection);

				// When error_msg is null, toastMsg keeps the no-connection text and is shown by
				// the check at the end of the method.
				if (!jsonObject.isNull("error_msg")) {
					try {
						toastMsg = jsonObject.getString("error_msg");
					} catch (final JSONException e) {
                        Timber.e(e);
					}

					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
				}
			} else {

				// The singleton is updated even when the fragment is detached, so later screens
				// see the new data.
				User.userFromJSON(jsonObject);

				// Short-circuit order matters: storeUser needs the activity, so it runs only once
				// isAdded holds and the user counts as logged in.
				if (isAdded() && User.getInstance().isUserLogged() && User.getInstance().storeUser(getActivity())) {

					final Intent i = new Intent(UpdateActivity.FINISH_ACTIVITY);

					if (!this.retrieveInfo) {

						startActivity(new Intent(getActivity(), MainActivity.class));
						// Broadcast through the application context, local to this process, so
						// other parts of the app can react to UpdateActivity.FINISH_ACTIVITY.
						LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(i);

					} else {

						fillUser(User.getInstance());

						if (this.parameters != null) {

							// Reload current fragment
							toastMsg = getActivity().getString(R.string.user_updated);
							// Swaps in a fresh instance with the same arguments, which runs
							// onCreateView again and, in retrieve mode, fetches the profile again.
							getFragmentManager().beginTransaction().replace(R.id.container, UpdateFragment.newInstance(this.retrieveInfo, this.showVersion)).commit();

						}

						setupChangeEmail();
					}

				}

			}

			// Checked again because the reply can arrive after the user has left the screen.
			if (isAdded() && getActivity() != null && toastMsg != null) {
				Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Leaves the screen only when the server reports logout true and the stored user is removed;
	 * an error_code shows the no-connection toast, and a missing logout key does nothing.
	 */
	private void parseLogoutSuccess(final JSONObject jsonObject) {

		if (jsonObject != null && isAdded()) {

			if (!jsonObject.isNull("error_code")) {
				Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
			} else {
				if (!jsonObject.isNull("logout")) {

					try {
						if (jsonObject.getBoolean("logout") && isAdded() && User.getInstance().removeUser(getActivity())) {
							startActivity(new Intent(getActivity(), LoginActivity.class));
							getActivity().finish();
						}
					} catch (final JSONException e) {
						Timber.e(e);
					}

				}
			}

		}

	}

}
