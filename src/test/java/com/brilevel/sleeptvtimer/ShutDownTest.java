/*
 * Drives the ShutDown activity's 15-second countdown and the two ways it ends. When MyAdmin is
 * active it locks through device admin; otherwise it lowers the screen-off timeout until the
 * screen goes dark. Setup writes a user timeout of 600000 ms, so each test can check that the
 * value is put back on every exit. The countdown is moved by idling the main looper and read from
 * textView2.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.adminActive;
import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.screenOn;
import static com.brilevel.sleeptvtimer.Host.startedTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShutDownTest {
    private ActivityController<ShutDown> controller;

    @Before
    public void userTimeout() {
        // A known user value to compare against after the temporary 1000 ms timeout.
        Settings.System.putString(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "600000");
    }

    private ShutDown start() {
        controller = Robolectric.buildActivity(ShutDown.class).setup();
        return controller.get();
    }

    private static String countdown(ShutDown activity) {
        return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
    }

    private static String timeout() {
        return Settings.System.getString(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @Test
    public void countsDownFifteenSecondsThenLocksWithAdmin() {
        adminActive();
        ShutDown activity = start();
        idleMillis(0);
        // The first tick runs when the looper idles and shows 15. Each second then lowers it by
        // one.
        assertEquals(activity.getString(R.string.shutdown) + " 15", countdown(activity));
        idleMillis(1000);
        assertEquals(activity.getString(R.string.shutdown) + " 14", countdown(activity));

        // 1 + 14 = 15 s in total reaches zero. With the admin active, the keyguard is locked and
        // the activity finishes.
        idleMillis(14000);
        assertTrue(app().getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAdminShortensTheScreenTimeoutUntilTheScreenGoesOff() {
        ShutDown activity = start();
        // Without the admin, 15 s in the timeout is set to 1000 ms. 400 ms later the text shows
        // the waiting dots.
        idleMillis(15000);
        assertEquals("1000", timeout());
        idleMillis(400);
        assertEquals(activity.getString(R.string.shutdown) + " . ", countdown(activity));

        // Once the screen reports off, the user timeout is restored within 400 ms and the activity
        // finishes.
        screenOn(false);
        idleMillis(400);
        assertEquals("600000", timeout());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAdminEveryOtherWayOutPutsTheUserTimeoutBack() {
        ShutDown activity = start();
        // If the screen stays on, the test expects the timeout restored and the activity finished
        // 120 s after the countdown ends.
        idleMillis(15000 + 120000);
        assertEquals("600000", timeout());
        assertTrue(activity.isFinishing());

        activity = start();
        idleMillis(15000);
        // Each way out that follows (cancelSTD, Back and pausing) must restore the user timeout
        // and finish the activity.
        activity.findViewById(R.id.cancelSTD).performClick();
        assertEquals("600000", timeout());
        assertTrue(activity.isFinishing());

        activity = start();
        idleMillis(15000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("600000", timeout());
        assertTrue(activity.isFinishing());

        activity = start();
        idleMillis(15000);
        controller.pause();
        assertEquals("600000", timeout());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addButtonsRestartTheTimerAndClose() {
        ShutDown activity = start();
        activity.findViewById(R.id.add15STD).performClick();
        // 900000 ms is 15 minutes and 1800000 ms is 30. Either button restarts Timer and closes
        // the activity.
        assertEquals(900000L, startedTimer());
        assertTrue(activity.isFinishing());

        activity = start();
        activity.findViewById(R.id.add30STD).performClick();
        assertEquals(1800000L, startedTimer());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeGoOnWithOneCountdown() {
        adminActive();
        ShutDown activity = start();
        // Five seconds in, the count reads 10 (15 − 5). One second after resuming it must read 8,
        // so the countdown carries on instead of restarting from 15.
        idleMillis(5000);
        controller.pause().resume();
        idleMillis(1000);
        assertEquals(activity.getString(R.string.shutdown) + " 8", countdown(activity));
    }

    @Test
    public void phaseAndSecondsLeftSurviveRecreation() {
        adminActive();
        start();
        idleMillis(5000);
        // Five seconds in, the count reads 10. The recreated activity is expected to show 9 once
        // the looper idles, not 15.
        ShutDown recreated = controller.recreate().get();
        idleMillis(0);
        assertEquals(recreated.getString(R.string.shutdown) + " 9", countdown(recreated));
    }
}
