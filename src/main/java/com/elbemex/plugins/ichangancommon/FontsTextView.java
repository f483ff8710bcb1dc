/*
 * TextView whose three constructors each apply one shared Typeface taken from MainActivity.font,
 * so inflated and code-built instances look alike.
 */
package com.elbemex.plugins.ichangancommon;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.MainActivity;

public class FontsTextView extends TextView {

    /**
     * Copied once when this class is initialised; a later change to MainActivity.font does not
     * reach this field.
     */
    public static Typeface font= MainActivity.font;

    public FontsTextView(Context context) {
        super(context);
        this.setTypeface(font);
    }

    public FontsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(font);
    }

    public FontsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(font);
    }
}
