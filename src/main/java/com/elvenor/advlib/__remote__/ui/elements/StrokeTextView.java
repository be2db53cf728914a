/*
 * Draws a TextView's text twice in each frame: first as an outline in the stroke colour, then
 * filled in the view's own text colour. The fill is drawn over the outline, so only the outer half
 * of the stroke shows around the letters. invalidate is suppressed while onDraw runs.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with an outline of strokeColor, strokeWidth pixels wide.
 */
public class StrokeTextView extends TextView {
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private boolean mDrawing;

    public StrokeTextView(Context context, int strokeColor, float strokeWidth) {
        super(context);
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view's text colour is saved here so it can be put back for the fill pass after the
        // outline pass.
        int textColor = getCurrentTextColor();
        Paint paint = getPaint();
        // the colour changes below must not ask for another frame
        mDrawing = true;
        setTextColor(mStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        super.onDraw(canvas);
        setTextColor(textColor);
        // The paint goes back to FILL, so the second pass draws normal text and the next frame
        // starts from the usual style.
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
        mDrawing = false;
    }

    @Override
    public void invalidate() {
        if (!mDrawing) {
            super.invalidate();
        }
    }
}
