/*
 * Adds a visible countdown to the loading cover. startCountDown resets the count and runs the tick
 * at once, and each tick shows the seconds left and posts the next tick one second later. When the
 * count reaches zero, the listener's onTimeout is called. Hiding the cover removes the pending
 * tick, and the tick also stops itself if it runs while the cover is hidden.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;

/**
 * A loading cover that counts COUNT_SECONDS down on screen, then tells its listener. The count
 * stops while the cover is hidden.
 */
public class WebTimeLoadingView extends WebLoadingView {
    public static final int COUNT_SECONDS = 5;

    public interface LoadTimeoutListener {
        void onTimeout();
    }

    private LoadTimeoutListener mListener;
    private int mRemaining;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() != VISIBLE) {
                return;
            }
            // From 5, the ticks show 5s, 4s, 3s, 2s and 1s one second apart, and the tick one
            // second after "1s" calls onTimeout, about five seconds after the start.
            if (mRemaining <= 0) {
                if (mListener != null) {
                    mListener.onTimeout();
                }
                return;
            }
            setText("正在加载… " + mRemaining + "s");
            mRemaining--;
            postDelayed(this, 1000);
        }
    };

    public WebTimeLoadingView(Context context) {
        super(context);
    }

    public void setTimeoutListener(LoadTimeoutListener listener) {
        mListener = listener;
    }

    public void startCountDown() {
        // Removing the pending tick first stops two countdowns from running at the same time when
        // this is called again.
        removeCallbacks(mTick);
        mRemaining = COUNT_SECONDS;
        mTick.run();
    }

    /**
     * Shows the cover and counts again.
     */
    public void reStart() {
        // Visibility is set before counting starts, because a tick that runs while the cover is
        // hidden returns at once.
        setVisibility(VISIBLE);
        startCountDown();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            removeCallbacks(mTick);
        }
    }
}
