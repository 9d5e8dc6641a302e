package es.lannerio.verba7.alert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import es.lannerio.verba7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SuccessAlert's position clamp and RecordAlert's forms. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    private static Dialog shown(Dialog dialog) {
        dialog.show();
        return dialog;
    }

    @Test
    public void successAlertNamesTheTryFromFirstToSeventhAndTheSecondsLeft() {
        Dialog first = shown(new SuccessAlert(activity, 42, 0));
        assertEquals("Has encertat l'enigma al primer intent!", text(first, R.id.txtHeader));
        assertEquals("Quedaven 42 segons.", text(first, R.id.txtSubheader));
        assertEquals("Has encertat l'enigma al setè intent!", text(shown(new SuccessAlert(activity, 1, 7)), R.id.txtHeader));
    }

    @Test
    public void recordAlertShowsRecordAlmostRecordOrNoHits() {
        Dialog record = shown(new RecordAlert(activity, 1, 1, "5"));
        assertEquals(View.VISIBLE, visibility(record, R.id.relativeRecord));
        assertEquals(View.GONE, visibility(record, R.id.relativeAlmostRecord));
        assertEquals("Has superat el teu rècord!", text(record, R.id.txtSubtitleRecord));
        assertEquals("Has aconseguit", text(record, R.id.txtMessage1));

        Dialog almost = shown(new RecordAlert(activity, 2, 2, "4"));
        assertEquals(View.VISIBLE, visibility(almost, R.id.txtSubtitleAlmostRecord));
        assertEquals("¡Casi has superado tu record!", text(almost, R.id.txtSubtitleAlmostRecord));
        assertEquals("aciertos", text(almost, R.id.txtMessage2));
        assertEquals("¡Has superado tu récord!", text(shown(new RecordAlert(activity, 2, 1, "6")), R.id.txtSubtitleRecord));

        Dialog plain = shown(new RecordAlert(activity, 1, 0, "3"));
        assertEquals(View.VISIBLE, visibility(plain, R.id.relativeAlmostRecord));
        assertEquals(View.GONE, visibility(plain, R.id.txtSubtitleAlmostRecord));

        Dialog none = shown(new RecordAlert(activity, 1, 1, "0"));
        assertEquals(View.GONE, visibility(none, R.id.relativeRecord));
        assertEquals(View.GONE, visibility(none, R.id.relativeAlmostRecord));
    }
}
