package com.brilevel.sleeptvtimer;

import android.app.UiModeManager;
import android.content.DialogInterface;

class MainActivity$13 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$13(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onClick(DialogInterface diInt, int id) {
        // 4 is Configuration.UI_MODE_TYPE_TELEVISION and "uimode" is Context.UI_MODE_SERVICE, so
        // TVs take loadInstAd.
        if (((UiModeManager) this.mainActivity.getSystemService("uimode")).getCurrentModeType() == 4) {
            this.mainActivity.loadInstAd();
        } else {
            this.mainActivity.showAdRewardForTimer();
        }
    }
}
