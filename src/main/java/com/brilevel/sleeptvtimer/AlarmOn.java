/*
 * Works like AlarmOff, but for the daily on time. It uses "swOnStatus", "on_hour" and "on_minute"
 * from "MyPref", the same two-day limit from first install, and request code 2. When it is not too
 * late, it wakes the screen if the screen is off, instead of starting an activity.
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

public class AlarmOn extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("swOnStatus", false);
        boolean expired = false;


        // the timer stops working two days after the first install
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The limit is 48 hours after first install. Once it has passed, "swOnStatus" is set
            // to false, so later screens and deliveries see the on timer as switched off.
            expired = packageInfo.firstInstallTime+172800000L <= System.currentTimeMillis();
        } catch (PackageManager.NameNotFoundException e) {}

        if(expired) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("swOnStatus", false);
            editor.apply();
        }

        if (checked && !expired) {

            int hour = sharedPreferences.getInt("on_hour", 0);
            int minute = sharedPreferences.getInt("on_minute", 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);


            long alarmTime = calendar.getTimeInMillis();
            // If the alarm fires at the set time or later, the next alarm is moved to the same
            // time tomorrow by adding 86400000 ms.
            if (alarmTime <= System.currentTimeMillis()) {
                alarmTime = alarmTime+86400000L;
            }

            // The calendar still holds today's time, so a delivery over a minute late only
            // reschedules.
            long diffTime = calendar.getTimeInMillis() + 60000L;
            // With an on time of 07:30:00, a delivery at 07:30:50 wakes the screen, while a
            // delivery at 07:32 only sets the next alarm.
            boolean not_missed = !(diffTime < System.currentTimeMillis());
            calendar.setTimeInMillis(alarmTime);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intentA = new Intent(context, AlarmOn.class);
            // Because the request code is fixed at 2 and FLAG_UPDATE_CURRENT is used, each new
            // alarm replaces the earlier one instead of adding to it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intentA, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }

            if(not_missed) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isInteractive();
                if (!isScreenOn) {
                    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 8000 ms
                    // timeout on acquire releases the lock by itself, so no release call is
                    // needed.
                    @SuppressWarnings("deprecation")
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG:TAG");
                    wakeLock.acquire(8000);
                }
            }
        }
    }
}
