/*
 * Runs the final countdown shown when the sleep timer ends, then puts the device to sleep or hands
 * control back. With device-admin rights, a 15-second countdown ends in lockNow. Without them, it
 * moves to a two-minute phase that sets the system screen-off timeout to one second and waits for
 * the screen to go dark, writing the user's saved timeout back when it exits. The fields outT and
 * wichTimer carry the remaining time and the current phase across pauses and saved state, and
 * onResume restarts whichever phase they name. The buttons either cancel, or restart the Timer
 * service with 15 or 30 more minutes.
 */
package com.brilevel.sleeptvtimer;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ShutDown extends AppCompatActivity implements View.OnClickListener {
    public ComponentName compName;
    public ActivityManager activityManager;
    private DevicePolicyManager devicePolicyManager;

    TextView txt, scrSavTxt, screenOffInfo;
    ImageView screenOff;
    private CountDownTimer shutDownTimer;
    /**
     * Read once in onCreate; it decides between locking the device and the screen-timeout phase,
     * and whether userVal must be written back.
     */
    boolean isActive = false;
    Button shut_cancel, add15min, add30min;
    /**
     * Milliseconds left in the current phase; TimerShut lowers it by 1000 per tick, and each exit
     * path sets it back to 15000.
     */
    long outT = 15000;
    /**
     * Phase selector read by onResume: 1 for the 15-second countdown, 2 for the screen-timeout
     * phase.
     */
    int wichTimer = 1;
    /**
     * The user's own screen-off timeout, read only when admin is not active and written back on
     * exit so the one-second value does not remain.
     */
    String userVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shut_down);

        txt = findViewById(R.id.textView2);
        scrSavTxt = findViewById(R.id.ScrSaveTxt);
        screenOffInfo = findViewById(R.id.screenOffInfo);
        screenOff = findViewById(R.id.imageView);

        shut_cancel = findViewById(R.id.cancelSTD);
        add15min = findViewById(R.id.add15STD);
        add30min = findViewById(R.id.add30STD);

        shut_cancel.setOnClickListener(this);
        add15min.setOnClickListener(this);
        add30min.setOnClickListener(this);

        scrSavTxt.setVisibility(View.INVISIBLE);
        screenOff.setVisibility(View.INVISIBLE);
        screenOffInfo.setVisibility(View.INVISIBLE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);
        // Must be known before the check below, since the screen-saver hints are shown only
        // without admin rights.
        isActive = devicePolicyManager.isAdminActive(compName);

        if(!isActive){
            // Saved before TimerShut2 can overwrite the setting with one second.
            userVal = Settings.System.getString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            scrSavTxt.setVisibility(View.VISIBLE);
            screenOff.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hands the chosen milliseconds to the Timer service as its SetTime extra, then closes this
     * screen and restores settings through cancelShutDown.
     */
    private void timerStart(long timerTime){
        Intent timerIntent = new Intent(this, Timer.class);
        timerIntent.putExtra("SetTime",timerTime);
        startService(timerIntent);
        cancelShutDown();
    }
    public void TimerShut(){
        shutDownTimer = new CountDownTimer(outT, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows the value before lowering it, so a fresh 15000 displays 15, 14 and so on
                // down to 1 on successive ticks.
                txt.setText(getString(R.string.shutdown) + " " + outT / 1000);
                outT -= 1000;
            }

            // A screen already off just closes; a screen that is on is locked when admin is
            // active, otherwise the two-minute phase starts.
            public void onFinish() {
                PowerManager pwrMnager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pwrMnager.isInteractive()) {
                    if (isActive) {
                        devicePolicyManager.lockNow();
                        timefinish();
                    } else {
                        // 120000 ms gives the screen-timeout phase two minutes; wichTimer 2 lets
                        // onResume resume this phase instead of the first.
                        outT = 120000;
                        wichTimer = 2;
                        TimerShut2();
                    }
                } else {
                    timefinish();
                }
            }
        }.start();
    }

    public void TimerShut2() {
        screenOffInfo.setVisibility(View.VISIBLE);
        // A one-second timeout makes the system turn the screen off almost at once; the user's
        // value is restored in cancelShutDown or timefinish.
        Settings.System.putString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "1000");

        // Ticks every 400 ms, both to animate the dots and to poll whether the screen has gone
        // off.
        shutDownTimer = new CountDownTimer(outT, 400) {
            int dotPosition = 0;

            public void onTick(long millisUntilFinished) {

                // Cycles 1, 2, 3 and back to 0, so the dot moves left to right across three
                // places, one step per tick.
                dotPosition = dotPosition + 1;
                PowerManager pwrMnager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Screen off means the timeout did its work, so the activity closes and the
                // setting is put back.
                if (!pwrMnager.isInteractive()) {
                    timefinish();
                }
                if (dotPosition == 1) {
                    txt.setText(getString(R.string.shutdown) + ".  ");
                }
                if (dotPosition == 2) {
                    txt.setText(getString(R.string.shutdown) + " . ");
                }
                if (dotPosition == 3) {
                    txt.setText(getString(R.string.shutdown) + "  .");
                    dotPosition = 0;
                }
            }

            // If the screen is still on after two minutes, the activity closes the same way a
            // cancel does.
            public void onFinish() {

                cancelShutDown();
            }
        }.start();
    }
    /**
     * Resets the phase state, stops the countdown and restores the saved timeout when it was
     * changed. It then finishes this activity together with the ones below it in the task that
     * share its affinity.
     */
    private void cancelShutDown() {
        outT = 15000;
        wichTimer = 1;
        shutDownTimer.cancel();
        if (!isActive) {
            Settings.System.putString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, userVal);
        }

        finishAffinity();
    }

    /**
     * Same steps as cancelShutDown; called when the screen is confirmed off or has just been
     * locked.
     */
    private void timefinish() {
        outT = 15000;
        wichTimer = 1;
        shutDownTimer.cancel();
        if (!isActive) {
            Settings.System.putString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, userVal);
        }
        finishAffinity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and treated as cancel, so it also restores the timeout instead of only
        // closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            cancelShutDown();
            return true;
        }// Back Button

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Puts initial focus on cancel for key or remote navigation.
        shut_cancel.requestFocus();

        // A pause leaves the countdown running; it goes on here from outT as the only one.
        if (shutDownTimer != null) shutDownTimer.cancel();
        // wichTimer and outT may come from onRestoreInstanceState, which runs before onResume, so
        // the right phase resumes with its remaining time.
        if (wichTimer == 1) {
            TimerShut();
        }
        if (wichTimer == 2) {
            TimerShut2();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        PowerManager pwrMnager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pwrMnager.isInteractive();

        // Leaving while the screen is still on, without admin rights, ends the countdown and puts
        // the timeout back; when the screen went off, the pause is kept and onResume carries on.
        if (!isActive && isScreenOn) {
            outT = 15000;
            wichTimer = 1;

            shutDownTimer.cancel();
            if (!isActive) {
                Settings.System.putString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, userVal);
            }
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restores the phase and remaining milliseconds written by onSaveInstanceState.
        outT = savedInstanceState.getLong("count");
        wichTimer = savedInstanceState.getInt("timer");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("count", outT);
        outState.putInt("timer", wichTimer);
    }

    @Override
    public void onClick(View v) {

        if (v == shut_cancel) {
            cancelShutDown();
        }
      if (v == add15min) {
            // 900000 ms is 15 minutes and 1800000 ms is 30 minutes.
            timerStart(900000);
        }
        if (v == add30min) {
            timerStart(1800000);
        }
    }
}
