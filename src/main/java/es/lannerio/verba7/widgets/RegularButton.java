/*
 * Button that sets up the regular face of the same serif family, loaded from the app's assets.
 * Every constructor calls super before swapping the typeface, so any typeface set by a style or
 * XML attribute is replaced.
 */
package es.lannerio.verba7.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class RegularButton extends AppCompatButton {

    public RegularButton(Context context) {
        super(context);
        setupCustomFont();
    }

    public RegularButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        setupCustomFont();
    }

    public RegularButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setupCustomFont();
    }

    private void setupCustomFont() {

        // Each instance calls createFromAsset itself, and the file must exist at the assets root.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NewCenturySchlbkLTStd_Roman.ttf");
        setTypeface(tf);
    }
}
