/*
 * A VEditText subtype that adds no behavior of its own: both constructors pass the context,
 * attributes and style straight to the superclass.
 */
package com.torviria.widget.motiontext;

import android.content.Context;
import android.util.AttributeSet;

import com.torviria.widget.edittext.VEditText;

public class VLuminEditText extends VEditText {
    public VLuminEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VLuminEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
