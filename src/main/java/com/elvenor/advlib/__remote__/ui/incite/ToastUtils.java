/*
 * Shows long toasts, either once or kept up for a given number of seconds by a CountDownTimer that
 * shows the same toast again.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class ToastUtils {
    private ToastUtils() {
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps the toast up for that many seconds, showing it again before it goes. Call it on a
     * thread with a Looper.
     */
    public static void showLong(Context context, String text, int seconds) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // seconds * 1000L is long math, so large counts do not overflow int. With 10, the toast is
        // shown at start and about every 3 s, then cancelled at 10 s.
        new CountDownTimer(seconds * 1000L, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }
}
