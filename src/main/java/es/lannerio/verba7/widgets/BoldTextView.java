/*
 * Text view that sets up the bold face of a serif font bundled in the app's assets. Each of the
 * three constructors runs the superclass first and then swaps the typeface, so views built in code
 * or inflated from XML look alike.
 */
package es.lannerio.verba7.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class BoldTextView extends AppCompatTextView {

    public BoldTextView(Context context) {
        super(context);
        setupCustomFont();
    }

    public BoldTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        setupCustomFont();
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setupCustomFont();
    }

    private void setupCustomFont() {

        // The name is resolved against the root of the APK's assets folder, so the font file must
        // sit directly there.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NewCenturySchlbkLTStd_Bd.ttf");
        setTypeface(tf);
    }
}
