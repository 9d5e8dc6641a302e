package es.lannerio.verba7.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.lannerio.verba7.R;
import es.lannerio.verba7.SolitaireFragment;

/**
 * Alert thrown with the user's hits
 */
public class RecordAlert extends Dialog {

	// --------------------------------------
	// Members
	// --------------------------------------
	private Context mContext = null;
	/**
	 * Must not be null, because onCreate compares it with "0".
	 */
	private String mHits = null;
	/**
	 * 1 selects the Catalan texts and button images. Any other value keeps the Spanish defaults.
	 */
	private int mLanguage = 1;
	/**
	 * 1 shows the record layout and 2 the almost-record layout with its subtitle. Any other value
	 * shows the almost-record layout without a subtitle.
	 */
	private int mStatus = 0;

	// --------------------------------------
	// Constructor
	// --------------------------------------

	/**
	 * Constructor
	 *
	 * @param context  Activity context
	 * @param language Current language, '1' means Catalan
	 * @param status   User's status, '1' means that hits are higher than the previous ones, '2' means that hits are close to the record
	 * @param hits     User's hits
	 */
	public RecordAlert(Context context, int language, int status, String hits) {
		super(context, R.style.Theme_Dialog);

		mLanguage = language;
		mContext = context;
		mStatus = status;
		mHits = hits;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set layout
		setContentView(R.layout.alert_record);

		// Relative layout
		RelativeLayout relativeRecord = findViewById(R.id.relativeRecord);
		RelativeLayout relativeAlmostRecord = findViewById(R.id.relativeAlmostRecord);

		// Title and subtitle record
		TextView txtTitleRecord = findViewById(R.id.txtTitleRecord);
		TextView txtSubtitleRecord = findViewById(R.id.txtSubtitleRecord);

		// Title and subtitle almost record
		TextView txtTitleAlmostRecord = findViewById(R.id.txtTitleAlmostRecord);
		TextView txtSubtitleAlmostRecord = findViewById(R.id.txtSubtitleAlmostRecord);

		// General message
		TextView txtMessage1 = findViewById(R.id.txtMessage1);
		TextView txtHits = findViewById(R.id.txtHits);
		TextView txtMessage2 = findViewById(R.id.txtMessage2);
		TextView txtMessage3 = findViewById(R.id.txtMessage3);

		// -----------------------------------------
		// Set data
		// -----------------------------------------
		// Texts by default
		String titleRecord = "¡Enhorabuena!";
		String subtitleRecord = "¡Has superado tu récord!";
		String subtitleAlmostRecord = "¡Casi has superado tu record!";
		String message1 = "Has conseguido";
		String message2 = "aciertos";
		String message3 = "en el juego en solitario.";

		if (mLanguage == 1) {
			titleRecord = "Enhorabona!";
			subtitleRecord = "Has superat el teu rècord!";
			subtitleAlmostRecord = "Gairebé has superat el teu rècord!";
			message1 = "Has aconseguit";
			message2 = "encerts";
			message3 = "al joc en solitari.";
		}

		txtTitleRecord.setText(titleRecord);
		txtSubtitleRecord.setText(subtitleRecord);
		// Both layouts share the same title text.
		txtTitleAlmostRecord.setText(titleRecord);
		txtSubtitleAlmostRecord.setText(subtitleAlmostRecord);

		txtMessage1.setText(message1);
		txtHits.setText(mHits);
		txtMessage2.setText(message2);
		txtMessage3.setText(message3);

		// Only the text "0" (case ignored) counts as no hits. Any other string, "00" included,
		// goes through the status switch.
		if (mHits.equalsIgnoreCase("0")) {

			// No hits: hide both layouts
			relativeRecord.setVisibility(View.GONE);
			relativeAlmostRecord.setVisibility(View.GONE);
			txtSubtitleAlmostRecord.setVisibility(View.GONE);

		} else {
			// Check status user's hits
			switch (mStatus) {

				case 1:
					relativeRecord.setVisibility(View.VISIBLE);
					relativeAlmostRecord.setVisibility(View.GONE);
					break;
				case 2:
					relativeRecord.setVisibility(View.GONE);
					relativeAlmostRecord.setVisibility(View.VISIBLE);
					txtSubtitleAlmostRecord.setVisibility(View.VISIBLE);
					break;
				// An unknown status still shows the almost-record layout, only without its
				// subtitle.
				default:
					relativeRecord.setVisibility(View.GONE);
					relativeAlmostRecord.setVisibility(View.VISIBLE);
					txtSubtitleAlmostRecord.setVisibility(View.GONE);
					break;
			}
		}

		// Close button
		findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing asks listeners to end the solitaire game, while "Play again" sends
				// ACTION_REPEAT instead. Both go through mContext's LocalBroadcastManager, so
				// receivers must be registered there.
				Intent finishSolitaire = new Intent(SolitaireFragment.ACTION_FINISH);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(finishSolitaire);
				dismiss();
			}
		});

		// Select drawable according language for button "Play again"
		int imgBtnAgain = R.drawable.selector_alert_record_again_es;
		if (mLanguage == 1) {
			imgBtnAgain = R.drawable.selector_alert_record_again_ca;
		}

		// Button again
		ImageButton btnAgain = findViewById(R.id.imgBtnAgain);
		btnAgain.setImageDrawable(ContextCompat.getDrawable(mContext, imgBtnAgain));
		btnAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent repeatSolitaire = new Intent(SolitaireFragment.ACTION_REPEAT);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(repeatSolitaire);
				dismiss();
			}
		});

		// Select drawable according language for button "Share on facebook"
		int imgBtnShare = R.drawable.selector_alert_record_share_es;
		if (mLanguage == 1) {
			imgBtnShare = R.drawable.selector_alert_record_share_ca;
		}

		// Button share
		ImageButton btnShare = findViewById(R.id.imgBtnShareFB);
		btnShare.setImageDrawable(ContextCompat.getDrawable(mContext, imgBtnShare));
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// There is no dismiss here, so the dialog stays open after the share broadcast.
				Intent shareSolitaire = new Intent(SolitaireFragment.ACTION_SHARE);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(shareSolitaire);
			}
		});

		// Dialog parameters
		setCancelable(false);

		// Set dialog width
		Window window = getWindow();
		// Set after setContentView so the dialog spans the full width while its height wraps the
		// content.
		if (window != null)
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
