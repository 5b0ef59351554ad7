package com.talvaria.android.wunelliui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText that the wunelliui layouts use.
 */
public class WEditText extends EditText {

    /**
     * Only the two-argument constructor that layout inflation uses is provided.
     */
    public WEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
