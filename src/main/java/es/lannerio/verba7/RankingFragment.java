/*
 * Builds a ranking screen whose language flags and general, annual and city tabs each restyle the
 * controls and call retrieveRanking, which posts the user id, language id and an optional postal
 * code to the general or annual ranking URL. The response is parsed into a Ranking, shown through
 * a new RankingAdapter, and its own-user entry fills the header row. The listeners share the
 * languageId, isAnnual, ranking and adapter fields: a tab or flag choice stays in force for later
 * requests, and header and item clicks read the latest response. All of this wiring and the first
 * load happen only when the user has an id; otherwise only the list item click is set.
 */
package es.lannerio.verba7;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.alert.UserAlert;
import es.lannerio.verba7.helpers.AnalyticsManager;
import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.helpers.RankingAdapter;
import es.lannerio.verba7.helpers.RankingView;
import es.lannerio.verba7.model.Player;
import es.lannerio.verba7.model.Ranking;
import es.lannerio.verba7.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a ranking list loaded from the server. It also implements RankingView, whose callbacks
 * replace the list without updating the header.
 */
public class RankingFragment extends Fragment implements RankingView {

    /**
     * Reassigned on every retrieveRanking call; the success callback dismisses it, and on failure
     * it is handed to the shared error handler.
     */
    private ProgressDialog mProgressDialog = null;
    private ListView listView = null;
    private TextView txtNumber = null;
    private TextView txtPoints = null;
    private TextView txtUsername = null;
    private TextView txtCity = null;
    /**
     * Set to "1" by the Catalan flag and "2" by the Castilian flag, and sent as language_id; it
     * stays empty until a flag is clicked.
     */
    private String languageId = "";
    /**
     * The last parsed response, read by the header click listener to open the user's own entry.
     */
    private Ranking ranking = null;
    private TextView txtNoFriends = null;
    /**
     * Replaced by each response and by showRanking; list item clicks look players up in it.
     */
    private RankingAdapter adapter = null;
    /**
     * True only after the annual tab is pressed; the general and city tabs reset it, and each flag
     * click reuses its current value.
     */
    private Boolean isAnnual = false;

    public static RankingFragment newInstance() {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RankingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);

        listView = view.findViewById(R.id.listView);
        txtNumber = view.findViewById(R.id.txtNumber);
        txtPoints = view.findViewById(R.id.txtPoints);
        txtUsername = view.findViewById(R.id.txtUsername);
        txtCity = view.findViewById(R.id.txtCity);
        txtNoFriends = view.findViewById(R.id.txtNoFriends);
        final ImageButton imgCatButton = view.findViewById(R.id.imgBtnCat);
        final ImageButton imgCastButton = view.findViewById(R.id.imgBtnCast);

        final Button btnSearchforCP = view.findViewById(R.id.button);
        final EditText editCP = view.findViewById(R.id.editTextAnswer);

        final Button btnGeneral = view.findViewById(R.id.btnGeneral);
        final Button btnAnual = view.findViewById(R.id.btnAnual);
        final Button btnCity = view.findViewById(R.id.btnCity);

        final RelativeLayout cityRelativeLayout = view.findViewById(R.id.cityRelativeLayout);
        final RelativeLayout userRelativeLayout = view.findViewById(R.id.relativeLayout);

        if (User.getInstance().getUserId() != null) {
            userRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before the first response arrives ranking is null, so tapping the header
                    // then does nothing.
                    if (ranking != null && ranking.getUser() != null) {
                        UserAlert alert = new UserAlert(getActivity(), ranking.getUser());
                        alert.show();
                    }
                }
            });
            // Of the two flags, the selected one gets the plain drawable and the other the _clicat
            // one.
            if (User.getInstance().getCatala()) {
                imgCatButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        languageId = "1";
                        imgCastButton.setBackgroundResource(R.drawable.bandera_espanyola_clicat);
                        imgCatButton.setBackgroundResource(R.drawable.bandera_catalana);

                        retrieveRanking(languageId, null, isAnnual);
                    }
                });

                //para simular el click
                imgCastButton.setBackgroundResource(R.drawable.bandera_espanyola_clicat);
                imgCatButton.setBackgroundResource(R.drawable.bandera_catalana);
                // The simulated click sets languageId to "1" and issues the first request, so a
                // Catalan user starts on the Catalan ranking.
                imgCatButton.performClick();
            }

            if (User.getInstance().getCastella()) {
                imgCastButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        languageId = "2";
                        imgCastButton.setBackgroundResource(R.drawable.bandera_espanyola);
                        imgCatButton.setBackgroundResource(R.drawable.bandera_catalana_clicat);
                        retrieveRanking(languageId, null, isAnnual);

                    }
                });

                // Castilian is only auto-selected when Catalan is off, so a user with both
                // languages starts on Catalan and only one initial request is sent.
                if (!User.getInstance().getCatala()) {
                    imgCastButton.performClick();
                    imgCastButton.setBackgroundResource(R.drawable.bandera_espanyola);
                    imgCatButton.setBackgroundResource(R.drawable.bandera_catalana_clicat);
                }
            }

            setSearchForCPClickListener(btnSearchforCP, editCP);

            // The city tab shows the postal code row in place of the header and turns annual mode
            // off, but loads the ranking without a code until a search is made.
            btnCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityRelativeLayout.setVisibility(View.VISIBLE);
                    userRelativeLayout.setVisibility(View.GONE);
                    btnGeneral.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnGeneral.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    btnCity.setBackgroundResource(R.drawable.rounded_button);
                    btnCity.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    editCP.setVisibility(View.VISIBLE);
                    btnSearchforCP.setVisibility(View.VISIBLE);

                    btnAnual.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnAnual.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    isAnnual = false;

                    retrieveRanking(languageId, null, isAnnual);
                }
            });

            // The general tab restores the header, hides the postal code controls and reloads the
            // non-annual ranking.
            btnGeneral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityRelativeLayout.setVisibility(View.GONE);
                    userRelativeLayout.setVisibility(View.VISIBLE);
                    btnGeneral.setBackgroundResource(R.drawable.rounded_button);
                    btnCity.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnGeneral.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    btnCity.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    btnSearchforCP.setVisibility(View.INVISIBLE);
                    editCP.setVisibility(View.INVISIBLE);

                    btnAnual.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnAnual.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    isAnnual = false;

                    retrieveRanking(languageId, null, isAnnual);
                }
            });

            // The annual tab hides the postal code controls and marks only itself as selected.
            btnAnual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityRelativeLayout.setVisibility(View.GONE);
                    userRelativeLayout.setVisibility(View.VISIBLE);
                    btnGeneral.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnCity.setBackgroundResource(R.drawable.rounded_button_pressed);
                    btnGeneral.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    btnCity.setTextColor(ContextCompat.getColor(getContext(), R.color.fire_brick));
                    btnSearchforCP.setVisibility(View.INVISIBLE);
                    editCP.setVisibility(View.INVISIBLE);

                    btnAnual.setBackgroundResource(R.drawable.rounded_button);
                    btnAnual.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    // Kept true so that later flag clicks also fetch the annual ranking.
                    isAnnual = true;

                    retrieveRanking(languageId, null, isAnnual);
                }
            });
        }

        // Set even without a user id, so the list reacts to clicks in both cases.
        setListViewItemClick();
        
        return view;
    }

    private void setSearchForCPClickListener(Button btnSearchforCP, final EditText editCP) {
        btnSearchforCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field is ignored; the untrimmed text is sent, and city searches always
                // use the non-annual URL.
                if (!TextUtils.isEmpty(editCP.getText().toString())) {
                    retrieveRanking(languageId,editCP.getText().toString(),false);
                }
            }
        });
    }

    /**
     * Items are read from the adapter field, which the retrieveRanking response and showRanking
     * assign.
     */
    private void setListViewItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // The position indexes the current adapter, the one the last response or
                // showRanking assigned.
                Player player = (Player) adapter.getItem(position);
                UserAlert alert = new UserAlert(getActivity(), player);
                alert.show();
            }
        });
    }

    private void retrieveRanking(String langId, String cp, boolean isAnual) {
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // waits for the response or the error handler.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.loading), true, false);

        Map<String, String> map = new HashMap<>();

        map.put("id", User.getInstance().getUserId());
        map.put("language_id", langId);
        // Used only for analytics: any langId containing "1" logs "ca", so "1" gives "ca" and "2"
        // gives "es".
        String languageCode = "es";
        if (langId.contains("1"))
            languageCode = "ca";

        // With a postal code the request carries codipostal and logs a town ranking event; without
        // one a general ranking event is logged.
        if (cp != null) {
            map.put("codipostal", cp);

            HashMap<String, String> eventInfo = new HashMap<>();
            eventInfo.put("llengua",languageCode);
            eventInfo.put("codipostal",cp);
            AnalyticsManager.logEvent(AnalyticsManager.RANKING_POBLACIO, eventInfo);

        } else {
            HashMap<String, String> eventInfo = new HashMap<>();
            eventInfo.put("llengua",languageCode);
            AnalyticsManager.logEvent(AnalyticsManager.RANKING_GENERAL, eventInfo);
        }

        String url = NetworkSingleton.URL_RANKING;
        // Only the URL changes for annual mode; the parameters are the same.
        if (isAnual)
            url = NetworkSingleton.URL_RANKING_ANUAL;

        CustomRequest customRequest = new CustomRequest(url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing happens before the isAdded check, so the ranking field is updated even
                // when the fragment is no longer attached.
                ranking = Ranking.rankingFromJSON(response);
                // Clears the old rows first, so a detached fragment is left with an empty list.
                listView.setAdapter(null);

                // getActivity and getResources need an attached fragment, so the list and header
                // are only updated while it is added.
                if (isAdded()) {
                    adapter = new RankingAdapter(getActivity(), ranking);
                    listView.setAdapter(adapter);

                    // Hides the keyboard a postal code search may have left open on the focused
                    // field.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        hideKeyboard(view);
                    }
                    // The header changes only when the response has an own-user entry; otherwise
                    // it keeps the previous values.
                    if (ranking.getUser() != null) {
                        txtNumber.setText(String.format("%s", ranking.getUser().getPosition().toString()));
                        txtUsername.setText(ranking.getUser().getUsername());
                        txtPoints.setText(String.format("%s %s", ranking.getUser().getPoints(), getResources().getString(R.string.points)));
                        txtCity.setText(ranking.getUser().getCity());
                    }
                    // Hides the message that showError may have made visible.
                    txtNoFriends.setVisibility(View.INVISIBLE);
                }


                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error and the dialog both go to the shared handler in NetworkSingleton.
                NetworkSingleton.errorResponse(error, getActivity(), mProgressDialog);
            }
        });
        // The shared request queue gets the application context instead of the activity.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(customRequest);
    }

    private void hideKeyboard(View view) {
        // Asks the input method service to hide the soft keyboard for the given view's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void showError() {
        // Shows the no-friends message and empties the list, leaving the header as it was.
        txtNoFriends.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
    }

    @Override
    public void showRanking(Ranking currentRanking) {
        // Replaces the list and adapter but not the ranking field, so a header click still opens
        // the user from the last server response.
        listView.setAdapter(null);
        adapter = new RankingAdapter(getActivity(), currentRanking);
        listView.setAdapter(adapter);
    }
}
