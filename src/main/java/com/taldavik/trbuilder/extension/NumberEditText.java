/*
 * Edit text that selects all its contents when created and on each focus gain, through
 * FocusSelectListener.
 */
package com.taldavik.trbuilder.extension;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class NumberEditText extends AppCompatEditText {
    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(new FocusSelectListener(this));
    }
}
