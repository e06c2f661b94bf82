/*
 * A button that, from every constructor, swaps its typeface for a bold font read from the app's
 * assets, so instances built in code and instances inflated from layouts look the same.
 */
package com.mivavex.radio;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class BoldButton extends AppCompatButton {

    public BoldButton(Context context) {
        super(context);
        setTypeface(context);
    }

    public BoldButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context);
    }

    public BoldButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(context);
    }

    /**
     * Passing a Typeface selects the framework setter rather than this overload, and each instance
     * loads the font asset anew.
     */
    private void setTypeface(final Context context) {
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf"));
    }

}
