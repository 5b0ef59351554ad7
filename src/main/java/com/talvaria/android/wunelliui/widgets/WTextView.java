package com.talvaria.android.wunelliui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView that the wunelliui layouts use.
 */
public class WTextView extends TextView {

    /**
     * Only the two-argument constructor that layout inflation uses is provided.
     */
    public WTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
