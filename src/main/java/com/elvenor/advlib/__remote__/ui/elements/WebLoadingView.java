/*
 * A white, full-size cover with centred grey loading text.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A full-size cover over a page that is loading.
 */
public class WebLoadingView extends TextView {
    public WebLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.DKGRAY);
        setTextSize(16);
        setGravity(Gravity.CENTER);
        setText("正在加载…");
        // the cover takes the taps meant for the page beneath it
        setClickable(true);
    }
}
