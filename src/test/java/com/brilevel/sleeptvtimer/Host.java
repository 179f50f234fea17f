/*
 * Static helpers shared by the tests. Each one either sets a host condition on a Robolectric
 * shadow (device admin, television mode, screen state) or reads back what the app asked of the
 * host, such as started activities and services. The readers take the next queued intent, so every
 * call consumes one entry.
 */
package com.brilevel.sleeptvtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Host state that a device would report, set on Robolectric's shadows, and what the host saw. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idleMillis(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then. A
        // value of 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void adminActive() {
        // Marks MyAdmin active on the shadow DevicePolicyManager. isAdminActive reads back through
        // the real API, so a removal made by the app shows up there.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app(), MyAdmin.class));
    }

    static boolean isAdminActive() {
        return app().getSystemService(DevicePolicyManager.class).isAdminActive(new ComponentName(app(), MyAdmin.class));
    }

    static void television() {
        shadowOf(app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    static void screenOn(boolean on) {
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(on);
    }

    /** The class name of the next activity started, or null. */
    static String startedActivity() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The "SetTime" of the next Timer started. */
    static long startedTimer() {
        // Returns 0 when the started intent carries no "SetTime" extra.
        return shadowOf(app()).getNextStartedService().getLongExtra("SetTime", 0);
    }

    static String stoppedService() {
        return shadowOf(app()).getNextStoppedService().getComponent().getClassName();
    }
}
