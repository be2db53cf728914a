/*
 * A centred, white, 18sp TextView with fixed text, shown as a cover when a video ends.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The cover at a video's end: a prompt to tap and download.
 */
public class VideoEndView extends TextView {
    public VideoEndView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(18);
        setText("点击下载");
    }
}
