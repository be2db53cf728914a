/*
 * A plain TextView with no behaviour added beyond the base class.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.widget.TextView;

/**
 * The name line of an ApkItemView.
 */
public class ExTextView extends TextView {
    public ExTextView(Context context) {
        super(context);
    }
}
