/*
 * Clips the image drawing to a rounded rectangle, rebuilt on every draw from the view's current
 * size.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners.
 */
public class RoundImageView extends ImageView {
    private final Path mClip = new Path();
    private final RectF mRect = new RectF();
    private float mRadius;

    public RoundImageView(Context context) {
        super(context);
    }

    /**
     * @param radius the corners' radius as a share of the width
     */
    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius scales with width: 0.5 on a 200 by 200 view gives 100 px corners, which is a
        // circle; the default 0 gives square corners.
        float radius = getWidth() * mRadius;
        mRect.set(0, 0, getWidth(), getHeight());
        mClip.reset();
        mClip.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // save and restore keep the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
