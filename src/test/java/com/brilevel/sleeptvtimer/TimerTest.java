/*
 * Robolectric tests for what the Timer service does when its countdown ends and when its
 * notification actions are used. Each test sets up the host through the Host helpers (television,
 * active device admin, screen state, manufacturer), then starts Timer with a SetTime extra and
 * advances the idle clock. The checks then show which ending was chosen: opening ShutDown, locking
 * the keyguard, or only stopping.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.adminActive;
import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.screenOn;
import static com.brilevel.sleeptvtimer.Host.startedActivity;
import static com.brilevel.sleeptvtimer.Host.startedTimer;
import static com.brilevel.sleeptvtimer.Host.stoppedService;
import static com.brilevel.sleeptvtimer.Host.television;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Creates the service and delivers one start command, then advances the clock by idle
     * milliseconds so that scheduled work can run; an idle longer than setTime lets the end fire.
     */
    private static Timer run(long setTime, long idle) {
        Intent intent = new Intent(app(), Timer.class).putExtra("SetTime", setTime);
        Timer timer = Robolectric.buildService(Timer.class, intent).create().startCommand(0, 1).get();
        idleMillis(idle);
        return timer;
    }

    /**
     * Uses the keyguard lock state to tell whether the timer locked the screen.
     */
    private static boolean locked() {
        return app().getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void endOnTelevisionOpensShutDown() {
        television();
        adminActive();
        Timer timer = run(3000, 4000);

        assertEquals(ShutDown.class.getName(), startedActivity());
        assertFalse(locked());
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void endElsewhereLocksTheScreenOnlyWithAdmin() {
        // No admin is set yet, so the end stops the timer without locking.
        Timer timer = run(3000, 4000);
        assertFalse(locked());
        assertTrue(shadowOf(timer).isStoppedBySelf());

        adminActive();
        timer = run(3000, 4000);
        assertTrue(locked());
        assertNull(startedActivity());
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void endOnXiaomiLocksWithAdminEvenOnTelevision() {
        // On this manufacturer, locking wins over the television path that would otherwise open
        // ShutDown.
        ShadowBuild.setManufacturer("Xiaomi");
        television();
        adminActive();
        Timer timer = run(3000, 4000);

        assertTrue(locked());
        assertNull(startedActivity());
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void endWithScreenOffOnlyStops() {
        // With the screen off, the end neither opens an activity nor locks.
        screenOn(false);
        television();
        adminActive();
        Timer timer = run(3000, 4000);

        assertNull(startedActivity());
        assertFalse(locked());
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void notificationActionsStopOrAddFifteenMinutesToWhatIsLeft() throws Exception {
        Timer timer = run(900000, 300000);
        Notification.Action[] actions = shadowOf(timer).getLastForegroundNotification().actions;

        // Set 900000, 300000 elapsed, 600000 left; adding 900000 (fifteen minutes) gives the
        // restarted timer 1500000.
        actions[1].actionIntent.send();
        // A zero advance runs the work the pending intent queued without moving time.
        idleMillis(0);
        assertEquals(Timer.class.getName(), stoppedService());
        assertEquals(1500000L, startedTimer());

        actions[0].actionIntent.send();
        idleMillis(0);
        assertEquals(Timer.class.getName(), stoppedService());
        // The stop action queues no new service start.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
