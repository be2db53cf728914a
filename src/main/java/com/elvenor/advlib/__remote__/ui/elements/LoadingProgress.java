/*
 * Draws a circular progress ring. setProgress clamps the value to 0 through 100 and asks for a
 * redraw. onDraw draws a full grey ring, then a coloured arc whose sweep matches the progress.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * A round progress: a grey ring, filled clockwise from the top as the progress grows.
 */
public class LoadingProgress extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public LoadingProgress(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4dp wide, converted to pixels for the screen density.
        mPaint.setStrokeWidth(ICliUtils.PixelUtils.dp2px(context, 4.0f));
    }

    /**
     * @param progress 0 - 100
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moving the oval in by half the stroke width keeps the whole stroke inside the view, so
        // it is not cut off at the edges.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.parseColor("#42C227"));
        // Canvas angles start at three o'clock and go clockwise, so -90 starts the arc at the top;
        // 50 progress sweeps 180 degrees, and 100 sweeps the full ring.
        canvas.drawArc(mOval, -90, mProgress * 3.6f, false, mPaint);
    }
}
