package com.brilevel.sleeptvtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startWithoutPermissionShowsMainScreenAndEnableDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("00:00:00", activity.txtTimer.getText().toString());
        assertEquals("00:00", activity.txtTimeOff.getText().toString());
        assertEquals("00:00", activity.txtTimeOn.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Adm_enab_mess),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
