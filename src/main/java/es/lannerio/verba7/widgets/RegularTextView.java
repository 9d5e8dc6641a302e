/*
 * Text view that sets up the regular serif face from the app's assets, the same file the button
 * and edit text use. Unlike the edit text, it has no layout-editor check, so it tries to load the
 * asset in previews as well.
 */
package es.lannerio.verba7.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RegularTextView extends AppCompatTextView {

    public RegularTextView(Context context) {
        super(context);
        setupCustomFont();
    }

    public RegularTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        setupCustomFont();
    }

    public RegularTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setupCustomFont();
    }

    private void setupCustomFont() {

        // This runs after super, so a typeface from a style or attribute is replaced by the asset
        // font.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NewCenturySchlbkLTStd_Roman.ttf");
        setTypeface(tf);
    }
}
