/*
 * Shows a long, centred Toast with the number of coins won.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The toast that tells of the coins won.
 */
public class AddCoinToast {
    private final Context mContext;

    public AddCoinToast(Context context) {
        mContext = context;
    }

    public void show(int coin) {
        Toast toast = Toast.makeText(mContext, "恭喜获得" + coin + "金币", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
