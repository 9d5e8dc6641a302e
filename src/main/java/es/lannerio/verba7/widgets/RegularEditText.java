/*
 * Editable text field that uses the same regular serif asset font as the plain text view and also
 * forces its cursor visible. Each constructor calls super and then the setup method, which does
 * nothing inside the layout editor.
 */
package es.lannerio.verba7.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class RegularEditText extends AppCompatEditText {

    public RegularEditText(Context context) {
        super(context);
        setupCustomFont();
    }

    public RegularEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        setupCustomFont();
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setupCustomFont();
    }

    private void setupCustomFont() {
        if(isInEditMode()) { // skip loading the font asset in the layout editor

        }
        else{
            // Only reached on a device, so the editor preview keeps the default font and cursor
            // setting.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NewCenturySchlbkLTStd_Roman.ttf");
            setTypeface(tf);
            // Runs after any XML attributes are applied, so a cursorVisible value set in a layout
            // is overridden at runtime.
            setCursorVisible(true);
        }

    }
}
