/*
 * Builds TextViews on a rounded, filled background. The constructor is private, so buttons are
 * made only through Build, which collects colours, text, text size and padding and applies them in
 * build. Each build makes a new GradientDrawable, so buttons do not share a background.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * A TextView on a rounded fill, made with its builder:
 * <pre>new RoundRectButton.Build(context).text("OK").fillColor(color).build()</pre>
 */
public class RoundRectButton extends TextView {
    private RoundRectButton(Context context) {
        super(context);
    }

    public static class Build {
        private final Context mContext;
        /**
         * Defaults: white text, the library's fill colour, empty text, 15sp and no padding.
         */
        private int mTextColor = 0xFFFFFFFF;
        private int mFillColor = 0xFF42C227;
        private CharSequence mText = "";
        private float mTextSize = 15;
        private int[] mPadding = new int[4];

        public Build(Context context) {
            mContext = context;
        }

        public Build textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Build fillColor(int color) {
            mFillColor = color;
            return this;
        }

        public Build text(CharSequence text) {
            mText = text;
            return this;
        }

        /**
         * @param size in sp
         */
        public Build textSize(float size) {
            mTextSize = size;
            return this;
        }

        /**
         * Values are in pixels and are passed straight to setPadding.
         */
        public Build padding(int left, int top, int right, int bottom) {
            mPadding = new int[]{left, top, right, bottom};
            return this;
        }

        public RoundRectButton build() {
            RoundRectButton button = new RoundRectButton(mContext);
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(mFillColor);
            // Corners are rounded to 4dp, converted to pixels, whatever size the button ends up.
            fill.setCornerRadius(ICliUtils.PixelUtils.dp2px(mContext, 4.0f));
            button.setBackground(fill);
            button.setTextColor(mTextColor);
            button.setTextSize(mTextSize);
            button.setText(mText);
            button.setPadding(mPadding[0], mPadding[1], mPadding[2], mPadding[3]);
            return button;
        }
    }
}
