/*
 * Foreground service that counts down the sleep timer and acts when it reaches zero.
 * onStartCommand reads the SetTime milliseconds, posts a notification with stop and add-15-minute
 * actions aimed at NotificationAction, and starts a one-second CountDownTimer. Each tick shows
 * reminders at five minutes, one minute and thirty seconds, rewrites the notification with the
 * remaining time and broadcasts it as val_Timer_Now. At zero, the screen state, manufacturer, API
 * level, TV mode and device-admin status decide between locking the device, opening ShutDown, or
 * just stopping.
 */
package com.brilevel.sleeptvtimer;

import android.annotation.SuppressLint;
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
import android.content.res.Configuration;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

public class Timer extends Service {
    CountDownTimer countDownTimer;

    boolean isActive = false;
    public ActivityManager activityManager;
    public ComponentName compName;
    private DevicePolicyManager devicePolicyManager;
    public static final String CHANNEL_ID = "Sleep TV Timer";
    /**
     * One reused broadcast Intent; each tick overwrites its valTimerNow extra before sending.
     */
    Intent valTimerNow = new Intent("val_Timer_Now");
    PendingIntent add15minutes;
    /**
     * Kept as a field so updateNotification can refresh its timerMilliseconds extra on each tick.
     */
    Intent intentAdd15minutesBtn;

    private NotificationCompat.Builder builder;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0, and a CountDownTimer of 0 finishes at once without any tick.
        long valTimer = intent.getLongExtra("SetTime", 0);

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);
        // Read on every start, so a change in admin rights since the last run is seen.
        isActive = devicePolicyManager.isAdminActive(compName);
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent notificationContentIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        //Stop intent
        Intent intentBtn = new Intent(this, NotificationAction.class);
        intentBtn.putExtra("action", "stopService");
        // Request codes 1 and 2 keep the stop and add-15 PendingIntents apart, since PendingIntent
        // matching ignores extras and FLAG_UPDATE_CURRENT would otherwise replace one with the
        // other.
        PendingIntent notificationIntentBtn = PendingIntent.getBroadcast(this, 1, intentBtn,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //Add 15 minutes intent

        intentAdd15minutesBtn = new Intent(this, NotificationAction.class);
        intentAdd15minutesBtn.putExtra("action", "add15");
         add15minutes = PendingIntent.getBroadcast(this, 2, intentAdd15minutesBtn,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //Notification
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_logo)
                .setContentTitle(getString(R.string.Status))
                .setContentText(getString(R.string.Timer_is_on))
                .setContentIntent(notificationContentIntent)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_stop, getString(R.string.notificationStop), notificationIntentBtn)
                .addAction(R.drawable.ic_15min, getString(R.string.add15min), add15minutes)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Notification notification = builder.build();
        // Notification id 101 is reused by updateNotification, so each update replaces this
        // notification rather than adding a new one.
        startForeground(101, notification);

        countDownTimer = new CountDownTimer(valTimer, 1000) {

            public void onTick(long millisUntilFinished) {


                // Whole seconds left by integer division, e.g. 299800 ms gives 299; a reminder
                // fires only on a tick whose value lands exactly on 300, 60 or 30.
                long leftTimerSec = millisUntilFinished / 1000;

                if (leftTimerSec == 300) {
                    Toast.makeText(Timer.this, getString(R.string.left_5), Toast.LENGTH_LONG).show();
                }

                if (leftTimerSec == 60) {
                    Toast.makeText(Timer.this, getString(R.string.left_1), Toast.LENGTH_LONG).show();
                }
                if (leftTimerSec == 30) {
                    Toast.makeText(Timer.this, getString(R.string.left_30), Toast.LENGTH_LONG).show();
                }

                // Remaining milliseconds go out on each tick, so any receiver of val_Timer_Now
                // sees the live count.
                valTimerNow.putExtra("valTimerNow", millisUntilFinished);

                updateNotification(millisUntilFinished);

                sendBroadcast(valTimerNow);
            }

            // Screen already off: just stop. Screen on: one manufacturer branch locks with admin
            // rights or opens ShutDown in TV mode, then stops. Elsewhere, API 29 and up opens
            // ShutDown in TV mode, or locks with admin and stops, and older versions always open
            // ShutDown.
            public void onFinish() {

                PowerManager pwrMnager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pwrMnager.isInteractive()) {
                    if (Build.MANUFACTURER.equals("Xiaomi")) {
                        if (isActive) {
                            devicePolicyManager.lockNow();
                        } else {
                            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

                            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                                startShutActvity();
                            }
                        }
                        // Runs after either outcome, so the service ends even when nothing was
                        // locked or started.
                        stopSelf();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                                startShutActvity();
                            } else {
                                if (isActive) {
                                    devicePolicyManager.lockNow();
                                }
                                stopSelf();
                            }
                        } else {
                            startShutActvity();
                        }
                    }
                } else {
                    stopSelf();
                }
            }
        }.start();

        // If the system kills the service, it is not recreated, so the countdown does not resume.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on stopSelf, including the one in startShutActvity, so the countdown stops when the
        // activity takes over; a final broadcast then carries 0.
        countDownTimer.cancel();
        valTimerNow.putExtra("valTimerNow", 0);
        sendBroadcast(valTimerNow);
    }

    //Notification start
// Notification channel start
    private void createNotificationChannel() {
        // Channels exist only from API 26, and earlier versions post without one; creating an
        // existing channel again on each start is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChanel = new NotificationChannel(
                    CHANNEL_ID,
                    "Timer",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChanel);
        }
    }

    // Notification itself

    private void updateNotification(long millisUntilFinished) {
        // The add-15 action carries the latest remaining time, and FLAG_UPDATE_CURRENT writes that
        // extra into the existing PendingIntent.
        intentAdd15minutesBtn.putExtra("timerMilliseconds", millisUntilFinished);
        add15minutes = PendingIntent.getBroadcast(this, 2, intentAdd15minutesBtn,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Splits milliseconds into clock parts, e.g. 3725000 ms gives 1 hour, 2 minutes and 5
        // seconds, shown as 01:02:05; hours wrap at 24.
        long second = (millisUntilFinished / 1000) % 60;
        long minute = (millisUntilFinished / (1000 * 60)) % 60;
        long hour = (millisUntilFinished / (1000 * 60 * 60)) % 24;

        String timeLeft = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        builder.setContentText(getString(R.string.Timer_is_on) + timeLeft);
        NotificationManagerCompat.from(this).notify(101, builder.build());

    }

    /**
     * Stops the service first, then opens ShutDown; FLAG_ACTIVITY_NEW_TASK is required to start an
     * activity from a service context.
     */
    private void startShutActvity(){
        stopSelf();
        Intent shutDownIntent = new Intent(Timer.this, ShutDown.class);
        shutDownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shutDownIntent);

    }
}
