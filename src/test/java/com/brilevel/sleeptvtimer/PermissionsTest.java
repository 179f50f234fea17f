/*
 * Covers how MainActivity asks for device admin and how Alternative guides the user to the
 * write-settings and overlay grants. Tests set grants on shadow services before building an
 * activity, press buttons of the latest dialog and answer activity-for-result requests through the
 * shadow activity. Each press idles the looper, so the next dialog or started activity is in place
 * when asserted.
 */
package com.brilevel.sleeptvtimer;

import static com.brilevel.sleeptvtimer.Host.adminActive;
import static com.brilevel.sleeptvtimer.Host.app;
import static com.brilevel.sleeptvtimer.Host.idleMillis;
import static com.brilevel.sleeptvtimer.Host.isAdminActive;
import static com.brilevel.sleeptvtimer.Host.startedActivity;
import static com.brilevel.sleeptvtimer.Host.television;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static AlertDialog dialog() {
        // Cast to the androidx AlertDialog so its buttons can be fetched by the DialogInterface
        // constants.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idleMillis(0);
    }

    private static void canWrite(boolean granted) {
        // Sets the WRITE_SETTINGS app op for this uid and package. MODE_ERRORED marks the grant as
        // refused.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void enableAsksTheSystemForDeviceAdminAndToastsWhenGranted() {
        MainActivity activity = start();
        // Positive on the enable dialog must start the system's add-admin request for MyAdmin,
        // with the with_out_perm explanation.
        press(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(new ComponentName(activity, MyAdmin.class),
                request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(activity.getString(R.string.with_out_perm),
                request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // A RESULT_OK answer is expected to show the need_enab_adm toast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.need_enab_adm)));
    }

    @Test
    public void noClosesTheApp() {
        MainActivity activity = start();
        // Negative on the enable dialog ends the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onTelevisionACancelledRequestLeadsToTheAlternative() {
        television();
        MainActivity activity = start();
        // In television mode, Neutral on the first dialog opens Alternative.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Alternative.class.getName(), startedActivity());

        // After the activity is paused and resumed, Positive on the latest dialog makes the admin
        // request again.
        controller.pause().resume();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        // The cancelled result arrives while the activity is paused. On resume the dialog reads
        // Adm_enab_mess2, and its Negative button returns to the first message.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(activity.getString(R.string.Adm_enab_mess2), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.Adm_enab_mess), message());

        // After a second cancelled request, Positive on the dialog then showing opens Alternative.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Alternative.class.getName(), startedActivity());
    }

    @Test
    public void disableAsksThenRemovesAdminAndAsksToEnableAgain() {
        adminActive();
        MainActivity activity = start();
        // With the admin already active, no dialog is shown at start.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.button_Disable).performClick();
        assertEquals(activity.getString(R.string.really_disable), message());
        // Confirming really_disable removes MyAdmin, and the enable dialog appears again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(isAdminActive());
        assertEquals(activity.getString(R.string.Adm_enab_mess), message());
    }

    @Test
    public void writeSettingsWithOverlayShowNoDialog() {
        // No admin is active, yet allowing overlays, with write settings at Robolectric's default,
        // is expected to suppress the enable dialog seen in the other tests.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void alternativeShowsTheGrantsAndClosesOnceBothAreGiven() {
        canWrite(false);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Alternative> alternative = Robolectric.buildActivity(Alternative.class).setup();
        Alternative activity = alternative.get();
        // The checkboxes mirror the grants: overlay is given and write settings is refused.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxOver)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxWrite)).isChecked());
        activity.findViewById(R.id.openSetting).performClick();
        // openSetting opens the system's app management screen. Alternative stays open while a
        // grant is still missing.
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        canWrite(true);
        // Once both grants are given, returning to the activity finishes it.
        alternative.pause().resume();
        assertTrue(activity.isFinishing());

        canWrite(false);
        // A fresh Alternative, with write settings still refused, closes through cancelBtn.
        activity = Robolectric.buildActivity(Alternative.class).setup().get();
        activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
