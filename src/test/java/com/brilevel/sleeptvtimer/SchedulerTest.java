/*
 * Runs the Scheduler service, which counts down to the stored daily off time and then opens
 * ShutDown. The tests check its foreground notification, its warning toasts and its re-arming. The
 * off time is written into "MyPref" before each start. The main looper clock is then advanced by a
 * day or by a few minutes at a time.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.startedActivity;
import static com.brilevel.sleeptvtimer.Host.television;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private static final long DAY = 86400000L;

    @Test
    public void schedulerCountsDownToTheOffTimeTomorrowOnceItHasPassedThenReArms() {
        television();
        Calendar now = Calendar.getInstance();
        // Storing the current minute means the off time has already passed by the time the service
        // starts, so the countdown targets the same minute tomorrow.
        app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putInt("off_hour", now.get(Calendar.HOUR_OF_DAY)).putInt("off_minute", now.get(Calendar.MINUTE)).apply();
        Scheduler scheduler = Robolectric.buildService(Scheduler.class, new Intent(app(), Scheduler.class))
                .create().startCommand(0, 1).get();

        // Scheduler runs in the foreground under id 102, apart from Timer's 101.
        assertEquals(102, shadowOf(scheduler).getLastForegroundNotificationId());
        Notification notification = shadowOf(scheduler).getLastForegroundNotification();
        assertEquals(app().getString(R.string.Scheduler), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(R.string.TimeOff) + String.format(Locale.getDefault(), "%02d:%02d",
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tomorrow's off minute is DAY − s ms away, where s is the 0–59999 ms already past the
        // start of this minute. After DAY − 61000 ms, 61000 − s ms remain, which is at least 1 s,
        // so ShutDown must not have started yet.
        idleMillis(DAY - 61000);
        assertNull(startedActivity());
        // Another 61000 ms passes the off minute. By then the 5-minute, 1-minute and 30-second
        // toasts have shown and ShutDown has started.
        idleMillis(61000);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.left_5)));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.left_1)));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.left_30)));
        assertEquals(ShutDown.class.getName(), startedActivity());

        // A further day triggers ShutDown again, and the service keeps running rather than
        // stopping itself.
        idleMillis(DAY);
        assertEquals(ShutDown.class.getName(), startedActivity());
        assertFalse(shadowOf(scheduler).isStoppedBySelf());
    }

    @Test
    public void aNewStartReplacesTheCountdownToTheEarlierOffTime() {
        television();
        ServiceController<Scheduler> controller = Robolectric.buildService(Scheduler.class, new Intent(app(), Scheduler.class)).create();
        offInMinutes(2);
        controller.startCommand(0, 1);
        // The second start, with an off time 240 minutes away, must replace the 2-minute
        // countdown. Three minutes later nothing has started, and after 240 more minutes ShutDown
        // has.
        offInMinutes(240);
        controller.startCommand(0, 2);

        idleMillis(180000);
        assertNull(startedActivity());
        idleMillis(240 * 60000L);
        assertEquals(ShutDown.class.getName(), startedActivity());
    }

    private static void offInMinutes(int minutes) {
        Calendar off = Calendar.getInstance();
        off.add(Calendar.MINUTE, minutes);
        // Only the hour and minute are stored, so the seconds are dropped. The off time therefore
        // falls up to a minute earlier than the given minutes from now.
        app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putInt("off_hour", off.get(Calendar.HOUR_OF_DAY)).putInt("off_minute", off.get(Calendar.MINUTE)).apply();
    }

    @Test
    public void timerActivityOpensWithItsLayout() {
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // The content view holds exactly the one root view inflated from the layout.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
