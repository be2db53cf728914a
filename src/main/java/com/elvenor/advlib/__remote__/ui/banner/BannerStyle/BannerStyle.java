/*
 * Base class for one way of drawing an ad into a banner. The flag is fixed when the style is made,
 * and draw passes it on every call to the subclass's drawStyle, together with the ad's views and
 * data.
 */
package com.elvenor.advlib.__remote__.ui.banner.BannerStyle;

import android.view.View;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;

/**
 * A way to draw an ad into a banner.
 */
public abstract class BannerStyle {
    private final int mFlag;

    public BannerStyle(int flag) {
        mFlag = flag;
    }

    /**
     * Draws the ad of bundle into father.
     * @return what drawStyle answers
     */
    public int draw(View father, ICliBundle bundle, View replace, AdRequest ar) {
        return drawStyle(mFlag, father, bundle, replace, ar);
    }

    protected abstract int drawStyle(int flag, View father, ICliBundle bundle, View replace, AdRequest ar);
}
