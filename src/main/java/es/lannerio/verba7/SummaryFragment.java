/*
 * Shows the result of one finished game. It reads the game and language ids from its arguments,
 * asks the server for the game summary with the current user's id, and fills in the answer,
 * participant count, position, points and a bar graphic of correct versus wrong players. Labels
 * first follow the argument language and are set again if the summary carries its own language id.
 * The summary is kept in mGame, and the share button posts nothing until it is set; the practice
 * button replaces this screen with a solitaire game in the current language.
 */
package es.lannerio.verba7;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import es.lannerio.verba7.helpers.CustomRequest;
import es.lannerio.verba7.helpers.LanguageManager;
import es.lannerio.verba7.helpers.NetworkSingleton;
import es.lannerio.verba7.model.Game;
import es.lannerio.verba7.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SummaryFragment extends Fragment {

	/**
	 * Divisor that turns a percentage from the summary into a fraction of the graphic width.
	 */
	public static final int PERCENT = 100;

	// Variables
	private TextView mTxtAnswer = null;
	private TextView mTxtPlayers = null;
	private TextView mTxtPosition = null;
	private TextView mTxtPoints = null;
	private ImageView mSeparator = null;

	private final ProgressDialog mProgressDialog = null;
	/**
	 * Stays null until a successful summary reply arrives, so handlers must check it before use.
	 */
	private Game mGame = null;

	private RelativeLayout mImgGraphic = null;
	private ImageView mImgOkPlayers = null;
	private ImageView mImgKoPlayers = null;
	private TextView mTxtOk = null;

	private static final String ARG_GAME_ID = "game_id";
	private static final String ARG_LANGUAGE_ID = "language_id";
	private Integer gameID = null;
	private Integer languageId = null;

	private TextView txtTitle = null;
	private TextView txtTitleAnswer = null;
	private TextView txtTitlePlayers = null;
	private TextView txtSubtitle = null;
	private TextView txtTitlePosition = null;
	private TextView txtTitlePoints = null;
	private TextView txtSubtitleSolitaire = null;

	private ImageButton btnShare = null;
	private ImageButton btnSolitaire = null;

	/**
	 * Puts the ids in the arguments bundle rather than in fields, so the framework can restore
	 * them when it re-creates the fragment through the empty constructor.
	 */
	public static SummaryFragment newInstance(int game_id, int language_id) {

		SummaryFragment fragment = new SummaryFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GAME_ID, game_id);
		args.putInt(ARG_LANGUAGE_ID, language_id);
		fragment.setArguments(args);
		return fragment;
	}

	public SummaryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both ids stay null.
		if (getArguments() != null) {
			gameID = getArguments().getInt(ARG_GAME_ID);
			languageId = getArguments().getInt(ARG_LANGUAGE_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_summary, container, false);
		mTxtOk = view.findViewById(R.id.txtOk);
		mImgGraphic = view.findViewById(R.id.grid);
		mImgOkPlayers = view.findViewById(R.id.imgOkPlayers);
		mImgKoPlayers = view.findViewById(R.id.imgKoPlayers);

		mTxtAnswer = view.findViewById(R.id.txtAnswer);
		mTxtPlayers = view.findViewById(R.id.txtPlayers);
		mTxtPosition = view.findViewById(R.id.txtPosition);
		mTxtPoints = view.findViewById(R.id.txtPoints);

		mSeparator = view.findViewById(R.id.separator);

		txtTitle = view.findViewById(R.id.textView31);
		txtTitleAnswer = view.findViewById(R.id.textView37);
		txtTitlePlayers = view.findViewById(R.id.textView38);
		txtSubtitle = view.findViewById(R.id.textView41);
		btnShare = view.findViewById(R.id.imgBtnShare);

		txtTitlePosition = view.findViewById(R.id.textView47);
		txtTitlePoints = view.findViewById(R.id.textView43);

		btnSolitaire = view.findViewById(R.id.btnSolitaire);
		txtSubtitleSolitaire = view.findViewById(R.id.txtSubtitleSolitaire);

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to share until the summary has arrived.
				if (mGame == null) {
					return;
				}
				// With Spanish locale formatting, position 3 and points 120 give "<text1> 3
				// <text2> 120 <text3>".
				String message = String.format(new Locale("es"), "%s %d %s %d %s",
						getString(R.string.summary_share_content_1),
						mGame.getPosition(),
						getString(R.string.summary_share_content_2),
						mGame.getPoints(),
						getString(R.string.summary_share_content_3));

				// Crashlytics
				Answers.getInstance().logShare(new ShareEvent());

				String url = "http://www.game.example/es/";
				// The link points to the Catalan site only when the language manager reports
				// Catalan; otherwise the Spanish one is kept.
				if (LanguageManager.isCatalan(getContext())) {
					url = "http://www.game.example/ca/";
				}

				ShareLinkContent sharedContent = new ShareLinkContent.Builder()
						.setContentTitle(getString(R.string.summary_share_title))
						.setContentDescription(message)
						.setContentUrl(Uri.parse(url))
						.build();
				ShareDialog.show(SummaryFragment.this, sharedContent);
			}
		});

		btnSolitaire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the menu
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MainActivity.TOGGLE_MENU));

				// Load a Solitaire game fragment
				getFragmentManager().beginTransaction()
						.replace(R.id.container, SolitaireFragment.newInstance(languageId))
						.commit();
			}
		});

		Map<String, String> params = new HashMap<>();
		params.put("id", User.getInstance().getUserId());
		// gameID is sent as text; it comes from the arguments read in onCreate, which runs before
		// this method.
		params.put("game_id", String.valueOf(gameID));

		CustomRequest request = new CustomRequest(NetworkSingleton.URL_SUMMARY,
				params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The user may have left the screen before the reply arrived.
				if (!isAdded()) {
					return;
				}
				// Check if there is an error
				if (response.isNull("error_code")) {

					mGame = Game.gameSummaryFromJSON(response);

					// Update the languageID in order to adapt the texts
					if (mGame.getLanguageID() != null) {
						// The server's language id replaces the one from the arguments, and the
						// labels are set again to match it.
						languageId = mGame.getLanguageID();
						translateActivity();
					}

					mTxtPlayers.setText(String.valueOf(mGame.getTotalParticipants()));
					mTxtAnswer.setText(mGame.getResponse());

					// If the game was solved
					if (mGame.getPosition() != null) {
						mTxtPosition.setText(String.valueOf(mGame.getPosition()));
					}
					if (mGame.getPoints() != null) {
						mTxtPoints.setText(String.valueOf(mGame.getPoints()));
					}
					// Represent the graphic
					representGraphic(mGame.getOkParticipants(), mGame.getKoParticipants());
				} else {
					Toast.makeText(getActivity(), R.string.no_connection,
							Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkSingleton.errorResponse(error, getActivity(),
                                mProgressDialog);
			}
		});
		// The request runs asynchronously; the view is returned before any reply, so the reply
		// handler fills it in later.
		NetworkSingleton.getInstance(getActivity()).addToRequestQueue(request);

		// Applies the argument language at once, so labels are translated before the summary reply
		// arrives.
		translateActivity();

		return view;
	}

	/**
	 * Represent the graphic with the % of players that had the correct answer
	 *
	 * @param okPlayers - Number of players that had the correct answer
	 * @param koPlayers - Number of players that had a wrong answer
	 */
	private void representGraphic(int okPlayers, int koPlayers) {

		// Get the full with of the graphic
		int graphicWidth = mImgGraphic.getWidth();

		// Calculate the % of players that had the correct answer and had a wrong answer
		Double percentKoPlayers = (double) koPlayers / PERCENT;
		// Turns each percentage into a fraction of the full width, e.g. 40 becomes 0.4.
		Double percentOkPlayers = (double) okPlayers / PERCENT;

		// Refresh the % of ok players
		ViewGroup.LayoutParams params = mImgOkPlayers.getLayoutParams();
		// The width is changed on the existing layout params, so requestLayout is needed for it to
		// take effect; with a 500 px graphic and 40 %, the bar gets round(500 × 0.4) = 200 px.
		params.width = (int)Math.round(graphicWidth * percentOkPlayers);
		mImgOkPlayers.requestLayout();

		// The separator is laid out again along with the resized bars.
		mSeparator.requestLayout();

		// Set the % digit
		mTxtOk.setText(String.format(new Locale("es"), "%d%%", okPlayers));
		mTxtOk.requestLayout();

		// Refresh the % of ko players
		params = mImgKoPlayers.getLayoutParams();
		// The wrong-answer bar is sized the same way from its own percentage, independently of the
		// correct-answer bar.
		params.width = (int)Math.round(graphicWidth * percentKoPlayers);
		mImgKoPlayers.requestLayout();
	}

	/**
	 * Translate activity to correct language
	 */
	@SuppressLint("SetTextI18n")
	private void translateActivity() {

		// Posts the text changes to the UI thread, so the method can be called from either the
		// setup code or the network reply.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A languageId of 1 selects the first set of labels and button images; any other
				// value selects the second set.
				if (languageId == 1) {
					txtTitle.setText("Resultat del joc");
					txtTitleAnswer.setText("Resposta");
					txtTitlePlayers.setText("Participants");
					txtSubtitle.setText("La teva jugada");
					txtTitlePosition.setText("Has estat el");
					txtTitlePoints.setText("Has obtingut");
					txtSubtitleSolitaire.setText("Vols pràcticar?");
					// The share and solitaire buttons are images, so their artwork is swapped
					// along with the text.
					btnShare.setImageResource(R.drawable.fes_ne_difusio);
					btnSolitaire.setImageResource(R.drawable.boto_solitari);
				} else {
					txtTitle.setText("Resultado del juego");
					txtTitleAnswer.setText("Respuesta");
					txtTitlePlayers.setText("Participantes");
					txtSubtitle.setText("Tu jugada");
					txtTitlePosition.setText("Has sido el");
					txtTitlePoints.setText("Has obtenido");
					txtSubtitleSolitaire.setText("¿Quieres practicar?");
					// Drawables for the second language, chosen in the same step as its labels.
					btnShare.setImageResource(R.drawable.compartelo);
					btnSolitaire.setImageResource(R.drawable.boto_solitario);
				}
			}
		});
	}
}
