/*
 * Drives the daily off and on switches of MainActivity and the AlarmOff and AlarmOn receivers
 * under Robolectric. Each test checks what is stored in the "MyPref" preferences and which exact
 * alarm is left behind. A test either builds the activity and answers the time dialog, or writes a
 * switch and time straight into the preferences and broadcasts to a receiver. A pinned midday time
 * zone and a faked install time set up the conditions. The shadow AlarmManager, the activity queue
 * and the latest wake lock record the results.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.screenOn;
import static com.brilevel.sleeptvtimer.Host.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyAlarmsTest {
    private static final long HOUR = 3600000L;
    /**
     * Opens the same "MyPref" file the app reads and writes, so stored switches and times can be
     * set up here and checked afterwards.
     */
    private final SharedPreferences prefs = app().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    private Calendar now;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void middayHere() {
        // A time zone where it is about noon, so that minutes ago are still today.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour. UTC 03:xx gives GMT+9 and UTC 20:xx gives GMT-8,
        // and both put local time at about 12:xx. Without this, a delivery "2 minutes ago" just
        // after midnight would fall on the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 12 - utcHour)));
        // Taken once, after the zone change, so every time derived in a test comes from the same
        // instant in the new zone.
        now = Calendar.getInstance();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private CompoundButton switchView(int id) {
        return activity.findViewById(id);
    }

    private Dialog toggle(int switchId) {
        switchView(switchId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms this minute an hour ago, a time that has passed today, and returns it as HH:MM. */
    private String confirmAnHourAgo(Dialog dialog) {
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        // (h + 23) % 24 steps back one hour and wraps, so 0 becomes 23. With the midday zone the
        // result is about 11. Keeping the minute puts the next occurrence tomorrow, just under 23
        // hours ahead.
        picker.setHour((now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        picker.setMinute(now.get(Calendar.MINUTE));
        dialog.findViewById(R.id.okButton).performClick();
        // Uses the same two-digit form the screen shows, so callers can compare it with the
        // TextView text.
        return String.format(Locale.getDefault(), "%02d:%02d", picker.getHour(), picker.getMinute());
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Checks the one alarm set: exact RTC_WAKEUP for the receiver, within the given hours from now. */
    private static void assertArmed(Class<?> receiver, int requestCode, long fromHours, long toHours) {
        ScheduledAlarm alarm = alarms().get(0);
        // Exactly one alarm must exist, so each re-arm has to replace the earlier alarm rather
        // than add a second.
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // In these tests request code 1 belongs to AlarmOff and 2 to AlarmOn.
        assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
        long untilAlarm = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The lower bound is exclusive and the upper inclusive. A time an hour ago today lands in
        // (22, 23] hours, and the current minute tomorrow lands in (23, 24].
        assertTrue(untilAlarm > fromHours * HOUR && untilAlarm <= toHours * HOUR);
    }

    private static void installedAt(long firstInstallTime) {
        // Sets firstInstallTime on the package info Robolectric reports. In these tests an install
        // made just now is served, while one 48 hours old is refused.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime = firstInstallTime;
    }

    private void deliver(Class<?> receiver, String switchKey, String hourKey, String minuteKey, int minutesAgo) {
        // Works on a clone so that now stays fixed for the other helpers.
        Calendar time = (Calendar) now.clone();
        time.add(Calendar.MINUTE, -minutesAgo);
        prefs.edit().putBoolean(switchKey, true).putInt(hourKey, time.get(Calendar.HOUR_OF_DAY))
                .putInt(minuteKey, time.get(Calendar.MINUTE)).apply();
        // An explicit intent to the receiver class delivers the alarm as if it had fired.
        app().sendBroadcast(new Intent(app(), receiver));
        // Idling for zero time runs the queued broadcast on the main looper before the caller
        // asserts.
        idleMillis(0);
    }

    @Test
    public void offSwitchSavesTheTimeAndArmsAlarmOffForItsNextOccurrence() {
        // The stored 22:30 lets the test check that the picker opens at the saved hour.
        prefs.edit().putInt("off_hour", 22).putInt("off_minute", 30).apply();
        start();
        Dialog dialog = toggle(R.id.swOff);
        assertEquals(22, ((TimePicker) dialog.findViewById(R.id.time_picker)).getHour());
        // The style checkbox closes the dialog without confirming a time, so the switch must stay
        // off.
        dialog.findViewById(R.id.checkBoxClockMode).performClick();
        assertFalse(switchView(R.id.swOff).isChecked());

        String time = confirmAnHourAgo(toggle(R.id.swOff));
        assertTrue(prefs.getBoolean("swStatus", false));
        assertEquals(time, ((TextView) activity.findViewById(R.id.txtTimeOff)).getText().toString());
        assertArmed(AlarmOff.class, 1, 22, 23);

        // Destroying and rebuilding the activity shows that the switch state and the time text
        // come back from the preferences.
        controller.pause().stop().destroy();
        start();
        assertTrue(switchView(R.id.swOff).isChecked());
        assertEquals(time, ((TextView) activity.findViewById(R.id.txtTimeOff)).getText().toString());
        // Unchecking the switch must cancel the alarm and leave none scheduled.
        switchView(R.id.swOff).performClick();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void onSwitchArmsAlarmOnAndCancelUnchecksIt() {
        start();
        // Cancel in the dialog must leave the switch unchecked.
        toggle(R.id.swOn).findViewById(R.id.cancelButton).performClick();
        assertFalse(switchView(R.id.swOn).isChecked());

        String time = confirmAnHourAgo(toggle(R.id.swOn));
        assertEquals(time, String.format(Locale.getDefault(), "%02d:%02d",
                prefs.getInt("on_hour", -1), prefs.getInt("on_minute", -1)));
        assertTrue(prefs.getBoolean("swOnStatus", false));
        assertEquals(time, ((TextView) activity.findViewById(R.id.txtTimeOn)).getText().toString());
        assertArmed(AlarmOn.class, 2, 22, 23);
    }

    @Test
    public void alarmOffOpensShutDownOnlyWithinAMinuteAndReArmsForTomorrow() {
        installedAt(System.currentTimeMillis());
        // A stored time equal to the current minute is on time, so ShutDown is started. The alarm
        // is then re-armed for the same minute tomorrow, which falls in (23, 24] hours.
        deliver(AlarmOff.class, "swStatus", "off_hour", "off_minute", 0);
        assertEquals(ShutDown.class.getName(), startedActivity());
        assertArmed(AlarmOff.class, 1, 23, 24);

        // Two minutes late is outside the one-minute window, so nothing is started, yet the alarm
        // is still re-armed for tomorrow.
        deliver(AlarmOff.class, "swStatus", "off_hour", "off_minute", 2);
        // startedActivity takes the next queued intent, so null here means the second delivery
        // started nothing new.
        assertNull(startedActivity());
        assertArmed(AlarmOff.class, 1, 23, 24);
    }

    @Test
    public void alarmOnWakesTheScreenForEightSecondsAndReArmsForTomorrow() {
        installedAt(System.currentTimeMillis());
        // With the screen off, an accepted AlarmOn is expected to take a wake lock that turns it
        // on.
        screenOn(false);
        deliver(AlarmOn.class, "swOnStatus", "on_hour", "on_minute", 0);

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The flags are read by reflection because WakeLock has no getter for them.
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        assertTrue(wakeLock.isHeld());
        // 8001 ms passes the eight-second mark by one millisecond, so the release has already run.
        idleMillis(8001);
        assertFalse(wakeLock.isHeld());
        assertArmed(AlarmOn.class, 2, 23, 24);
    }

    @Test
    public void anInstallTwoDaysOldIsRefusedAndItsSwitchesCleared() {
        installedAt(System.currentTimeMillis() - 48 * HOUR);
        deliver(AlarmOff.class, "swStatus", "off_hour", "off_minute", 0);
        // The screen is off here too, so a wake lock would have appeared if AlarmOn had acted.
        screenOn(false);
        deliver(AlarmOn.class, "swOnStatus", "on_hour", "on_minute", 0);

        // The default is true, so only an explicitly stored false passes.
        assertFalse(prefs.getBoolean("swStatus", true));
        assertFalse(prefs.getBoolean("swOnStatus", true));
        assertNull(startedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(alarms().isEmpty());
    }
}
