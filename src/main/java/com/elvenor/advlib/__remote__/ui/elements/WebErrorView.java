/*
 * Builds the error cover: a message above two rounded buttons, stacked and centred on white. It
 * takes taps itself so they do not reach the view beneath it. The host wires the buttons through
 * the two setters after construction, and the buttons do nothing until then.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * The cover of a page that failed: a message, a reload button and a button for another ad.
 */
public class WebErrorView extends LinearLayout {
    private final RoundRectButton mReloadButton;
    private final RoundRectButton mAdButton;

    public WebErrorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        TextView message = new TextView(context);
        message.setTextColor(Color.DKGRAY);
        message.setTextSize(16);
        message.setText("网络不给力，页面加载失败");
        addView(message);
        // With padding at 10dp, each button gets twice that as side padding and as top margin; at
        // density 2.0 that is 20px, giving 40px side padding and a 40px top margin.
        int padding = ICliUtils.PixelUtils.dp2px(context, 10.0f);
        mReloadButton = new RoundRectButton.Build(context).text("重新加载")
                .padding(padding * 2, padding, padding * 2, padding).build();
        mAdButton = new RoundRectButton.Build(context).text("看看其他")
                .fillColor(Color.parseColor("#FF8800"))
                .padding(padding * 2, padding, padding * 2, padding).build();
        // The same params object is passed for both buttons, so they share its size and top
        // margin.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding * 2;
        addView(mReloadButton, params);
        addView(mAdButton, params);
    }

    public void setReloadClickListener(OnClickListener listener) {
        mReloadButton.setOnClickListener(listener);
    }

    public void setAdClickListener(OnClickListener listener) {
        mAdButton.setOnClickListener(listener);
    }
}
