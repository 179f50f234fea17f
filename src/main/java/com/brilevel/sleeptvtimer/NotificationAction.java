/*
 * Handles notification broadcasts for the Timer service: "stopService" stops it, and "add15"
 * restarts it with the "timerMilliseconds" extra plus 15 minutes as its new "SetTime".
 */
package com.brilevel.sleeptvtimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("JavaDoc")
public class NotificationAction extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        long timerMsg = intent.getLongExtra("timerMilliseconds", 0);
        if (action.equals("stopService")) {
            context.stopService(new Intent(context, Timer.class));
        }
        if (action.equals("add15")) {
            Intent intentTimer = new Intent(context, Timer.class);
            context.stopService(intentTimer);
            // Example: 600,000 ms plus 900,000 gives 1,500,000 ms, i.e. 25 minutes.
            long newTime = 60 * 15 * 1000 + timerMsg;
            intentTimer.putExtra("SetTime", newTime);
            context.startService(intentTimer);

        }
    }
}
