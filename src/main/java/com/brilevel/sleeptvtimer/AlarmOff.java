/*
 * Keeps a daily off-time alarm running: each time the alarm fires, it sets itself again for the
 * next off time. If the screen is on and the alarm arrived no more than a minute late, it also
 * starts the ShutDown activity. Its settings come from the "MyPref" preferences, which AlarmOn
 * also reads: "swStatus" turns it on, and "off_hour" and "off_minute" give the time. The chain
 * only goes on while the switch is on and the two-day period since first install has not run out;
 * once it has run out, the switch is cleared and no new alarm is set.
 */
package com.brilevel.sleeptvtimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.util.Calendar;

public class AlarmOff extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("swStatus", false);
        boolean expired = false;


        // the timer stops working two days after the first install
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // 172800000 ms is 48 hours, so an app first installed at time T counts as expired from
            // T + 172800000 onward.
            expired = packageInfo.firstInstallTime+172800000L <= System.currentTimeMillis();
        } catch (PackageManager.NameNotFoundException e) {}

        if(expired) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("swStatus", false);
            editor.apply();
        }

        if (checked && !expired) {

            int off_hour = sharedPreferences.getInt("off_hour", 0);
            int off_minute = sharedPreferences.getInt("off_minute", 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intentA = new Intent(context, AlarmOff.class);
            // Each time the alarm is set again, it replaces the pending one, because it uses the
            // same explicit intent, request code 1 and FLAG_UPDATE_CURRENT. AlarmOn uses code 2,
            // so the two alarms never clash.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intentA, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, off_hour);
            calendar.set(Calendar.MINUTE, off_minute);
            calendar.set(Calendar.SECOND, 0);

            long alarmTime = calendar.getTimeInMillis();
            long difftime = alarmTime + 60000L;
            // This is worked out from today's off time, before it is moved to tomorrow. With an
            // off time of 23:00:00, a delivery at 23:00:45 gives run = true, while a delivery at
            // 23:02 only sets the alarm again.
            boolean run = !(difftime < System.currentTimeMillis());

            // When the alarm fires on time, today's off time is already now or in the past, so one
            // day (86400000 ms) is added and the next alarm falls at the same time tomorrow.
            if (alarmTime <= System.currentTimeMillis()) {
                alarmTime += 86400000L;
            }
            calendar.setTimeInMillis(alarmTime);

            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }

            if(run) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isInteractive();
                if (isScreenOn) {
                    Intent myIntent = new Intent(context, ShutDown.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(myIntent);
                }
            }
        }
    }
}
