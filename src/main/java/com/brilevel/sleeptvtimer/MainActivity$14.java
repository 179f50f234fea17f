package com.brilevel.sleeptvtimer;

import android.content.DialogInterface;

class MainActivity$14 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$14(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Does nothing on click. AlertDialog closes itself after any button press.
     */
    public void onClick(DialogInterface diInt, int id) {
    }
}
