/*
 * Runs a foreground service that counts down to a daily off time stored in the "MyPref"
 * preferences and acts on the screen when the countdown ends. Each start reads the hour and
 * minute, posts an ongoing notification showing that time, cancels any running countdown and calls
 * startScheduler. startScheduler computes the milliseconds until the next occurrence of that time
 * and shows warning toasts near the end. When the countdown finishes it either locks the device
 * through the device admin or opens the ShutDown activity, then schedules itself again. The admin
 * flag and the managers are captured in onStartCommand and shared by the countdown callbacks.
 */
package com.brilevel.sleeptvtimer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class Scheduler extends Service {
    CountDownTimer countDownTimer;
    private DevicePolicyManager devicePolicyManager;
    public ActivityManager activityManager;
    public ComponentName compName;
    SharedPreferences sPref;
    /**
     * This is read only in onStartCommand, so enabling or disabling the admin later is not seen by
     * onFinish until the service is started again.
     */
    boolean isActive = false;
    private int offHour, offMinute;
    /**
     * This is incremented on every startScheduler call, including the rescheduling from onFinish.
     */
    private int counterAds = 0;
    public static final String CHANNEL_ID = "Sleep TV Timer";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        offHour = sPref.getInt("off_hour", 0);
        offMinute = sPref.getInt("off_minute", 0);
        // The time is zero-padded, so 7 and 5 display as 07:05. Missing preferences default to
        // 00:00.
        String time =  String.format(Locale.getDefault(), "%02d:%02d", offHour, offMinute);

        devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);
        isActive = devicePolicyManager.isAdminActive(compName);

        // Notification channels exist only from Android O on. Older versions rely on the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Timer",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_logo)
                .setContentTitle(getString(R.string.Scheduler))
                .setContentText(getString(R.string.TimeOff) + time)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        // This promotes the service to the foreground under notification id 102, using the
        // notification built above.
        startForeground(102, notification);

        // A new start, e.g. after the off time changed, replaces the countdown that is running.
        if (countDownTimer != null) countDownTimer.cancel();
        startScheduler();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startScheduler() {
        counterAds++;
        // From the seventh call on this requests a stop, yet the code below still builds and
        // starts a new countdown in the same call.
        if (counterAds >= 7) stopSelf();

        // Both values are milliseconds since midnight. currTime drops the milliseconds within the
        // current second.
        int offTime = offHour * 3600000 + offMinute * 60000;
        Calendar cal = Calendar.getInstance();
        int currTime = cal.get(Calendar.HOUR_OF_DAY) * 3600000 + cal.get(Calendar.MINUTE) * 60000 + cal.get(Calendar.SECOND) * 1000;

        // If the off time has already passed today, target the same time tomorrow
        int untilOff = offTime - currTime;
        // For example, an off time of 23:00 is 82,800,000 and a current time of 23:30:00 is
        // 84,600,000. untilOff is then -1,800,000 and becomes 84,600,000, which is 23.5 hours. An
        // exact match of zero also waits a full day.
        if (untilOff <= 0) untilOff = untilOff + 86400000;

        countDownTimer = new CountDownTimer(untilOff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so each toast fires on the tick
                // whose whole-second count equals 300, 60 or 30.
                long sec = millisUntilFinished / 1000;
                if (sec == 300) Toast.makeText(Scheduler.this, getString(R.string.left_5), Toast.LENGTH_LONG).show();
                if (sec == 60) Toast.makeText(Scheduler.this, getString(R.string.left_1), Toast.LENGTH_LONG).show();
                if (sec == 30) Toast.makeText(Scheduler.this, getString(R.string.left_30), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // When the screen is already off, nothing is done except scheduling again.
                boolean isScreenOn = pm.isInteractive();
                if (isScreenOn) {
                    // On Xiaomi devices the lock is preferred. Without admin rights, the ShutDown
                    // activity opens only in TV mode; otherwise nothing happens.
                    if (Build.MANUFACTURER.equals("Xiaomi")) {
                        if (isActive) {
                            devicePolicyManager.lockNow();
                        } else {
                            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) startShutActvity();
                        }
                    } else {
                        // From Android Q on, TV mode opens ShutDown, while other devices are
                        // locked only if the admin is active. Before Q, the activity always opens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                                startShutActvity();
                            } else {
                                if (isActive) devicePolicyManager.lockNow();
                            }
                        } else {
                            startShutActvity();
                        }
                    }
                }
                // This reschedules for the same off time. Because now is at or just past that
                // time, untilOff wraps to about a day.
                startScheduler();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startShutActvity() {
        Intent intent = new Intent(this, ShutDown.class);
        // The flag is needed because the activity is started from a service context, which has no
        // task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
