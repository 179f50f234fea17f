/*
 * Exercises MainActivity's countdown timer. The preset buttons and the Set time dialog start the
 * Timer service, and the screen, notification and toasts follow its countdown. Robolectric only
 * records startService calls, so runStartedTimer builds the service from the recorded intent.
 * timerRunning fakes the running-services list that ActivityManager reports. The countdown moves
 * forward as idleMillis advances the main looper clock.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.startedTimer;
import static com.brilevel.sleeptvtimer.Host.stoppedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the Timer service as the system would for the intent the screen started. */
    private ServiceController<Timer> runStartedTimer() {
        // create followed by startCommand(flags 0, startId 1) mirrors a first start by the system,
        // using the intent that carries SetTime from the screen.
        return Robolectric.buildService(Timer.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    private void timerRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), Timer.class);
        shadowOf(app().getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void startWithoutPermissionShowsMainScreenAndEnableDialog() {
        start();

        // With no timer running and no stored off or on times, every field shows zeros.
        assertEquals("00:00:00", shown(R.id.txtTimer));
        assertEquals("00:00", shown(R.id.txtTimeOff));
        assertEquals("00:00", shown(R.id.txtTimeOn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh Robolectric environment has no active admin, so the enable dialog is expected at
        // once.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Adm_enab_mess),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void presetStartsTimerWhoseCountdownShowsOnScreenAndInNotification() {
        start();
        click(R.id.button15);

        // Disable stays greyed out while a timer runs.
        assertFalse(activity.findViewById(R.id.button_Disable).isEnabled());
        Timer timer = runStartedTimer().get();
        // Timer runs in the foreground under id 101, and its notification carries two actions.
        assertEquals(101, shadowOf(timer).getLastForegroundNotificationId());
        assertEquals(2, shadowOf(timer).getLastForegroundNotification().actions.length);
        // 600000 ms is 10 of the 15 minutes, which leaves 00:05:00 both on screen and in
        // notification 101.
        idleMillis(600000);
        assertEquals("00:05:00", shown(R.id.txtTimer));
        Notification posted = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals(activity.getString(R.string.Timer_is_on) + "00:05:00",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Another 270000 ms brings the elapsed time to 14.5 minutes with 30 s left. By then the
        // 5-minute, 1-minute and 30-second toasts have all been shown.
        idleMillis(270000);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.left_5)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.left_1)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.left_30)));

        // A second preset stops the running Timer and starts a new one for 1800000 ms, which is 30
        // minutes.
        click(R.id.button30);
        assertEquals(Timer.class.getName(), stoppedService());
        assertEquals(1800000L, startedTimer());
    }

    @Test
    public void setTimeStartsTimerUntilTheChosenTimeTomorrowOnceItHasPassed() {
        start();
        click(R.id.btnSetTime);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        assertTrue(picker.is24HourView());
        assertEquals(TimePicker.MODE_CLOCK, picker.getMode());
        Calendar now = Calendar.getInstance();
        // One hour before now has already passed today, so the timer runs until that time
        // tomorrow. At 00:xx the wrap to 23 gives a time later today, which is also 23 hours
        // ahead.
        picker.setHour((now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        picker.setMinute(now.get(Calendar.MINUTE));
        dialog.findViewById(R.id.okButton).performClick();

        long setTime = startedTimer();
        // SetTime is a duration, not a clock time. Just under 23 hours lands in (22, 23] hours.
        assertTrue(setTime > 22 * 3600000L && setTime <= 23 * 3600000L);
    }

    @Test
    public void setTimeCancelStartsNothingAndStyleBoxSwitchesToSpinnerForGood() {
        start();
        click(R.id.btnSetTime);
        // Cancel closes the dialog, and no service is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedService());

        click(R.id.btnSetTime);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The style checkbox closes the dialog. After the activity is rebuilt the picker opens as
        // a spinner, so the choice outlives the activity.
        dialog.findViewById(R.id.checkBoxClockMode).performClick();
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();

        start();
        click(R.id.btnSetTime);
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.time_picker);
        assertEquals(TimePicker.MODE_SPINNER, picker.getMode());
    }

    @Test
    public void stopEndsTheRunningTimerAndItsLastBroadcastResetsTheScreen() {
        start();
        click(R.id.button15);
        ServiceController<Timer> timer = runStartedTimer();
        idleMillis(3000);
        // 3000 ms into 15 minutes leaves 00:14:57.
        assertEquals("00:14:57", shown(R.id.txtTimer));

        // Timer is listed as running before Stop is pressed and removed from the list before the
        // service is destroyed, as the host would report it.
        timerRunning(true);
        click(R.id.buttonStop);
        assertEquals(Timer.class.getName(), stoppedService());
        timerRunning(false);
        // Destroying the service and then idling delivers its last broadcast. That broadcast
        // resets the screen to 00:00:00 and re-enables Disable.
        timer.destroy();
        idleMillis(0);
        assertEquals("00:00:00", shown(R.id.txtTimer));
        assertTrue(activity.findViewById(R.id.button_Disable).isEnabled());
    }
}
