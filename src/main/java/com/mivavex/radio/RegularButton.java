/*
 * A button that loads the Lato Light font from the app's assets in each of its three constructors,
 * so it shows that font whether it is created in code or inflated from XML. The font is read again
 * for every new instance.
 */
package com.mivavex.radio;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RegularButton extends AppCompatButton {
    public RegularButton(Context context) {
        super(context);
        setTypeface(context);
    }

    public RegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context);
    }

    public RegularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(context);
    }

    private void setTypeface(Context context) {
        // createFromAsset throws a RuntimeException if the asset path does not exist.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
        this.setTypeface(tf);
    }
}
