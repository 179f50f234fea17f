/*
 * Sleep-timer screen: preset buttons and a time-of-day picker start the Timer service with a
 * duration under "SetTime", and the valTimerNow receiver, registered between onResume and onPause,
 * shows the remaining time sent to it. Two switches open a time picker and schedule a one-shot
 * exact alarm to AlarmOff or AlarmOn at that time of day, or cancel it when switched off. Times,
 * switch states and picker style persist in "MyPref", loaded in onCreate and saved on picker OK
 * and in onPause. Each onResume checks for device admin or for write-settings plus overlay
 * permissions, and otherwise shows a dialog chosen by isTryAdmin.
 */
package com.brilevel.sleeptvtimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("JavaDoc")
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opens the dialog that removes device admin; it is disabled and unfocusable while a timer
     * runs, and stopTimer and onResume turn it back on.
     */
    private Button disable;
    public TextView txtTimer;
    public TextView txtTimeOff;
    public TextView txtTimeOn;
    private DevicePolicyManager devicePolicyManager;
    public ActivityManager activityManager;
    private ComponentName compName;
    /**
     * Shared by the three time-picker flows; their OK, cancel and style handlers dismiss whatever
     * this field holds when clicked.
     */
    private Dialog dialog;

    private Button min15, min30, min45, min60, min90, min120, min180, stop;
    private Button btnSetTime;
    /**
     * One Intent for the Timer service, reused for every start and stop; startTimer overwrites its
     * "SetTime" extra each time.
     */
    Intent intentTimer;

    public SwitchCompat switchOff, switchOn;

    private boolean swOffStatus, swOnStatus;
    /**
     * Used as the request code for the add-device-admin activity and matched again in
     * onActivityResult.
     */
    public static final int RESULT_ENABLE = 1;
    /**
     * Cached flag: onResume and the stop button refresh it from the running-service list, and
     * runningTimer and stopTimer set it directly.
     */
    private boolean isTimerOn = false;
    /**
     * Chooses which permission dialog onResume shows: false gives the standard device-admin
     * dialog, true the alternative one. It becomes true only after a cancelled admin request in
     * television mode, and the dialogs' buttons reset it.
     */
    private boolean isTryAdmin = false;
    private boolean isDemoMode = false;
    /**
     * Scratch values for the time-of-day timer; they are only written and read inside that
     * dialog's OK handler.
     */
    private int hourDay;
    private int minuteDay;
    private int mHour;
    private int mMinute;
    private int mSeconds;

    SharedPreferences sPref;
    /**
     * Chosen switch-off and switch-on times, hour 0–23 and minute 0–59 from the picker; loaded
     * from and saved to "MyPref", shown as HH:MM and used by the schedulers.
     */
    private int offHour;
    private int offMinute;
    private int onHour;
    private int onMinute;

    /**
     * True picks the spinner picker layout, false the clock layout; toggled by the checkbox inside
     * each picker dialog and saved as "clockMode".
     */
    private boolean isSpinnerMode;

    /*проверка ограничения pro-версии, сейчас всегда снята---------------------------------------------*/
    private boolean isProLocked() {
        return false;
    }

    /*onCreate и всё остальное-------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Runs before the switches are restored below, since it fills swOffStatus and swOnStatus
        // and creates sPref, which savePref later writes through.
        loadPref();

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Names the MyAdmin receiver for the admin check in onResume, the enable request and the
        // removal.
        compName = new ComponentName(this, MyAdmin.class);


        try { //init app time install
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            long twoDaysTimer = 172_800_000;

            if ((firstInstallTime + twoDaysTimer) <= System.currentTimeMillis())
                isDemoMode = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        intentTimer = new Intent(this, Timer.class);

        disable = findViewById(R.id.button_Disable);

        min15 = findViewById(R.id.button15);
        min30 = findViewById(R.id.button30);
        min45 = findViewById(R.id.button45);
        min60 = findViewById(R.id.button60);
        min90 = findViewById(R.id.button90);
        min120 = findViewById(R.id.button120);
        min180 = findViewById(R.id.button180);

        btnSetTime = findViewById(R.id.btnSetTime);

        switchOff = findViewById(R.id.swOff);
        switchOn = findViewById(R.id.swOn);

        stop = findViewById(R.id.buttonStop);
        txtTimer = findViewById(R.id.txtTimer);
        txtTimeOff = findViewById(R.id.txtTimeOff);
        txtTimeOn = findViewById(R.id.txtTimeOn);

        disable.setOnClickListener(this);

        min15.setOnClickListener(this);
        min30.setOnClickListener(this);
        min45.setOnClickListener(this);
        min60.setOnClickListener(this);
        min90.setOnClickListener(this);
        min120.setOnClickListener(this);
        min180.setOnClickListener(this);
        btnSetTime.setOnClickListener(this);
        stop.setOnClickListener(this);

        // Saved switch states are restored before the listeners are attached, so restoring them
        // neither opens a picker dialog nor cancels an alarm.
        switchOff.setChecked(swOffStatus);
        switchOn.setChecked(swOnStatus);

        /*обработчик свитчера "выключаться в"*/
        switchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isProLocked()) {
                    // A checked switch opens the picker that schedules the alarm; an unchecked one
                    // cancels any pending alarm of that kind.
                    if (isChecked) {
                        switchOffChecked();
                    } else {
                        switchOffUnchecked();
                    }
                } else {
                    switchOff.setChecked(false);
                    Toast.makeText(MainActivity.this, getString(R.string.proVersion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        /*обработчик свитчера "включиться в"*/
        switchOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isProLocked()) {
                    if (isChecked) {
                        switchOnChecked();
                    } else {
                        switchOnUnchecked();
                    }
                } else {
                    switchOn.setChecked(false);
                    Toast.makeText(MainActivity.this, getString(R.string.proVersion), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /*обработчик кнопок----------------------------------------------------------------------------------*/
    @SuppressLint({"SetTextI18n", "ShowToast"})
    public void onClick(View v) {
        if (v == disable) {
            disableAdminDialog();
        }

        // Preset durations in ms, e.g. 15 × 60 × 1000 = 900,000; the int product widens to long
        // for startTimer.
        if (v == min15) {
            startTimer(15 * 60 * 1000);
        }
        if (v == min30) {
            startTimer(30 * 60 * 1000);
        }
        if (v == min45) {
            startTimer(45 * 60 * 1000);
        }
        if (v == min60) {
            startTimer(60 * 60 * 1000);
        }
        if (v == min90) {
            startTimer(90 * 60 * 1000);
        }
        if (v == min120) {
            startTimer(120 * 60 * 1000);
        }
        if (v == min180) {
            startTimer(180 * 60 * 1000);
        }

        if (v == btnSetTime) {
            if (!isProLocked()){
            dialog = new Dialog(MainActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Cancelable, so back closes it without starting anything, unlike the switch pickers.
            dialog.setCancelable(true);
                // Both layouts must provide time_picker, okButton, cancelButton and
                // checkBoxClockMode, since the lookups below use them unchecked.
                if (isSpinnerMode) {
                    dialog.setContentView(R.layout.time_picker_spinner);
                }
                if (!isSpinnerMode) {
                    dialog.setContentView(R.layout.time_picker_clock);
                }

                TimePicker timePicker = dialog.findViewById(R.id.time_picker);
                timePicker.setIs24HourView(true);

                Button okButton = dialog.findViewById(R.id.okButton);
                Button cancelButton = dialog.findViewById(R.id.cancelButton);
                CheckBox clockMode = dialog.findViewById(R.id.checkBoxClockMode);
                clockMode.setChecked(isSpinnerMode);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        hourDay = timePicker.getHour();
                        minuteDay = timePicker.getMinute();

                        // The chosen time and the current time both become ms since midnight; a
                        // zero or negative difference means the time has passed today, so a day is
                        // added. Example at 22:30:15 choosing 07:00: 25,200,000 − 81,015,000 =
                        // −55,815,000, plus 86,400,000 gives 30,585,000 ms, i.e. 8 h 29 min 45 s.
                        int timerDay = hourDay * 3600000 + minuteDay * 60000;

                        Calendar calendar = Calendar.getInstance();
                        mHour = calendar.get(Calendar.HOUR_OF_DAY);
                        mMinute = calendar.get(Calendar.MINUTE);
                        mSeconds = calendar.get(Calendar.SECOND);

                        int currentTime = mHour * 3600000 + mMinute * 60000 + mSeconds * 1000;
                        int timerNow = timerDay - currentTime;

                        if (timerNow > 0) {
                            startTimer(timerNow);
                        }

                        // Choosing the current minute when the clock is at second 0 gives 0 here,
                        // and so a full 24-hour timer.
                        if (timerNow <= 0) {
                            startTimer(86400000 + timerNow);
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Changing the style only stores the mode and closes the dialog; tapping Set time
                // again opens the other layout.
                clockMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSpinnerMode = clockMode.isChecked();
                        dialog.dismiss();
                    }
                });
                dialog.show();

            } else {
                Toast.makeText(MainActivity.this, getString(R.string.proVersion), Toast.LENGTH_SHORT).show();
            }
        }
        if (v == stop) {
            // Refreshed from the running-service list rather than trusted, because otherwise the
            // flag only changes in onResume, runningTimer and stopTimer.
            isTimerOn = isTimerServiceOn(Timer.class);
            if (isTimerOn) {
                stopTimer();
            }
        }
    }

    /*сохранение настроек-----------------------------------*/
    public void savePref() {
        // Writes the switch states straight from the widgets, so it needs the views found in
        // onCreate; apply() saves asynchronously.
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("off_hour", offHour);
        ed.putInt("off_minute", offMinute);
        ed.putInt("on_hour", onHour);
        ed.putInt("on_minute", onMinute);
        ed.putBoolean("swStatus", switchOff.isChecked());
        ed.putBoolean("swOnStatus", switchOn.isChecked());
        ed.putBoolean("clockMode", isSpinnerMode);
        ed.apply();
    }

    /*загрузка настроек----------------------------------------*/
    public void loadPref() {
        // Missing keys default to 00:00 for both times, the clock layout and both switches off.
        sPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        offHour = sPref.getInt("off_hour", 0);
        offMinute = sPref.getInt("off_minute", 0);
        onHour = sPref.getInt("on_hour", 0);
        onMinute = sPref.getInt("on_minute", 0);
        isSpinnerMode = sPref.getBoolean("clockMode", false);
        swOffStatus = sPref.getBoolean("swStatus", false);
        swOnStatus = sPref.getBoolean("swOnStatus", false);
    }

    /*диалог подтверждения включения режима администратора-------------*/
    @SuppressLint("StringFormatInvalid")
    public void enableAdminDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.ic_app_logo)
                .setMessage(getString(R.string.Adm_enab_mess))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_butt),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is not cancelable, and refusing closes the activity.
                                finish();
                            }
                        })
                .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent ii = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                    ii.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                                    ii.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.with_out_perm));
                                    // The outcome comes back to onActivityResult under
                                    // RESULT_ENABLE.
                                    startActivityForResult(ii, RESULT_ENABLE);
                                } catch (Exception a) {
                                    //no Action
                                }
                            }
                        });
        // The neutral button that opens Alternative is added only in television UI mode.
        if (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            builder.setNeutralButton(getString(R.string.method2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isTryAdmin = false;
                    Intent in = new Intent(MainActivity.this, Alternative.class);
                    startActivity(in);
                }
            });
        }

        // Stored in the shared alertDialog field so that onResume and onPause can cancel it; only
        // the latest admin dialog is tracked.
        alertDialog = builder.create();
        alertDialog.show();
        // getButton runs after show(), once the dialog's buttons exist, so focus starts on the
        // enable button.
        Button nbutton = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.requestFocus();
    }

    public void enableAlternativeAdminDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.ic_app_logo)
                .setMessage(getString(R.string.Adm_enab_mess2))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_butt),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isTryAdmin = false;
                                // Calling onResume directly cancels this dialog and, with
                                // isTryAdmin now false, shows the standard dialog if access is
                                // still missing.
                                onResume();
                            }
                        })
                .setPositiveButton(getString(R.string.yes_but), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isTryAdmin = false;
                        Intent in = new Intent(MainActivity.this, Alternative.class);
                        startActivity(in);
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
        Button nbutton = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.requestFocus();
    }

    /*диалог отключения режима администратора----------------------------------------------------------*/
    public void disableAdminDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.ic_app_logo)
                .setMessage(getString(R.string.really_disable))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_butt2), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setPositiveButton(getString(R.string.yes_but), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After removal the enable dialog follows at once, offering to
                                // enable again or close the activity.
                                devicePolicyManager.removeActiveAdmin(compName);
                                isTryAdmin = false;
                                enableAdminDialog();
                            }
                        });
        alertDialog = builder.create();
        alertDialog.show();
        // Focus starts on the negative button, so confirming without moving focus keeps admin
        // active.
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.requestFocus();
    }





    /*обработчик результатов разных операций-------------------------------------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_ENABLE) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.need_enab_adm), Toast.LENGTH_SHORT).show();
            }
            // On a TV a cancelled request switches the next onResume to the alternative dialog.
            // Elsewhere the standard dialog returns.
            if (resultCode == Activity.RESULT_CANCELED) {
                isTryAdmin = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();

        // Access counts as granted with an active MyAdmin, or with both write-settings and overlay
        // permissions; without it, isTryAdmin picks the dialog.
        boolean isAdmin = devicePolicyManager.isAdminActive(compName);
        boolean canWrite = Settings.System.canWrite(getApplicationContext());
        boolean drawOverlays = Settings.canDrawOverlays(this);
        boolean granted = (isAdmin || (canWrite && drawOverlays));

        // The timer receiver and the alternative dialog also call onResume while resumed. The
        // registration and dialog of that pass go first; through the lifecycle there is neither.
        try {
            unregisterReceiver(valTimerNow);
            alertDialog.cancel();
        } catch (Exception ignore) {
        }

        if (!granted) {
            if (!isTryAdmin) enableAdminDialog();
            if (isTryAdmin) enableAlternativeAdminDialog();
        }

        // The countdown shows zero until the receiver registered below gets a value.
        txtTimer.setText("00:00:00");
        String sOff = String.format(Locale.getDefault(), "%02d:%02d", offHour, offMinute);
        String sOn = String.format(Locale.getDefault(), "%02d:%02d", onHour, onMinute);
        txtTimeOff.setText(sOff);
        txtTimeOn.setText(sOn);

        registerReceiver(valTimerNow, new IntentFilter("val_Timer_Now"));

        isTimerOn = isTimerServiceOn(Timer.class);

        // A running Timer service keeps the disable button off; focus goes to stop while it runs,
        // otherwise to the 15-minute button.
        if (isTimerOn) {
            disable.setEnabled(false);
            disable.setFocusable(false);
        } else {
            disable.setEnabled(true);
            disable.setFocusable(true);
        }

        if (isTimerOn) stop.requestFocus();
        if (!isTimerOn) min15.requestFocus();
    }

    final void loadInstAd() {
    }

    final void showAdRewardForTimer() {
    }

    /*функция проверки, работает ли служба таймера----------------------------------------------------------*/
    private boolean isTimerServiceOn(Class<?> serviceClass) {
        // Compares class names with every running service ActivityManager reports; false when none
        // match.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*функция запуск службы таймер----------------------------------------------------------*/
    void startTimer(long timerTime) {
        // The shared intent carries the new duration; when the cached flag says a timer runs, the
        // service is stopped before runningTimer starts it with the new extra.
        intentTimer.putExtra("SetTime", timerTime);
        if (isTimerOn) {
            stopService(intentTimer);
        }
        runningTimer();
    }

    /*функция работы таймера---------------------------------------------------------------*/
    public void runningTimer() {
        // isTimerOn is set as the service is started, so later checks in this activity see a timer
        // as on at once.
        stop.requestFocus();
        disable.setEnabled(false);
        disable.setFocusable(false);
        isTimerOn = true;
        startService(intentTimer);
    }

    public void stopTimer() {
        // Stops the service through the same shared intent and restores the disable button that
        // runningTimer turned off.
        stopService(intentTimer);
        isTimerOn = false;
        disable.setEnabled(true);
        disable.setFocusable(true);
    }

    private BroadcastReceiver valTimerNow = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. Hours wrap at 24; e.g. 5,400,000 ms gives 01:30:00.
            long time = intent.getLongExtra("valTimerNow", 0);

            long Seconds = (time / 1000) % 60;
            long Minutes = (time / (1000 * 60)) % 60;
            long Hours = (time / (1000 * 60 * 60)) % 24;

            String timeTemplate = "%02d:%02d:%02d";
            String timeValue = String.format(Locale.getDefault(), timeTemplate, Hours, Minutes, Seconds);
            txtTimer.setText(timeValue);
            // At 0 the screen is refreshed through onResume, which rereads the service state and
            // registers this receiver again.
            if (time == 0) {
                onResume();
            }
        }
    };

    private void switchOnChecked() {
        // The picker is not cancelable: cancel and the style checkbox uncheck the switch, whose
        // listener then cancels any pending switch-on alarm, while OK saves the time and schedules
        // it.
        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        if (isSpinnerMode) {
            dialog.setContentView(R.layout.time_picker_spinner);
        }
        if (!isSpinnerMode) {
            dialog.setContentView(R.layout.time_picker_clock);
        }

        TimePicker timePicker = dialog.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);

        // The picker starts from the last saved switch-on time.
        timePicker.setHour(onHour);
        timePicker.setMinute(onMinute);

        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);

        CheckBox clockMode = dialog.findViewById(R.id.checkBoxClockMode);
        clockMode.setChecked(isSpinnerMode);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onHour = timePicker.getHour();
                onMinute = timePicker.getMinute();

                // Saved before scheduling, so the new time persists even if the activity is paused
                // right after.
                savePref();

                String sTimeOn = String.format(Locale.getDefault(), "%02d:%02d", onHour, onMinute);
                txtTimeOn.setText(sTimeOn);
                startSchedulerOn();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchOn.setChecked(false);
            }
        });

        clockMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpinnerMode = clockMode.isChecked();
                dialog.dismiss();
                // Unchecking means the user toggles the switch again to see the picker in the new
                // style.
                switchOn.setChecked(false);
            }
        });

        dialog.show();
    }

    private void switchOnUnchecked() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
//noinspection ConstantConditions
        PendingIntent pItW = PendingIntent.getBroadcast(this, 2, new Intent(this, AlarmOn.class), PendingIntent.FLAG_NO_CREATE);
        if (pItW != null && alarm != null) {
            alarm.cancel(pItW);
        }

    }

    private void switchOffChecked() {
        // The same flow as switchOnChecked, for the switch-off time and ending in startScheduler.
        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        if (isSpinnerMode) {
            dialog.setContentView(R.layout.time_picker_spinner);
        }
        if (!isSpinnerMode) {
            dialog.setContentView(R.layout.time_picker_clock);
        }

        TimePicker timePicker = dialog.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);

        timePicker.setHour(offHour);
        timePicker.setMinute(offMinute);

        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);

        CheckBox clockMode = dialog.findViewById(R.id.checkBoxClockMode);
        clockMode.setChecked(isSpinnerMode);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                offHour = timePicker.getHour();
                offMinute = timePicker.getMinute();

                savePref();

                String sTimeOff = String.format(Locale.getDefault(), "%02d:%02d", offHour, offMinute);
                txtTimeOff.setText(sTimeOff);
                startScheduler();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unchecking runs the switch listener, which calls switchOffUnchecked and cancels
                // any earlier switch-off alarm.
                switchOff.setChecked(false);
            }
        });

        clockMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpinnerMode = clockMode.isChecked();
                dialog.dismiss();
                switchOff.setChecked(false);
            }
        });

        dialog.show();

    }

    private void switchOffUnchecked() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        //noinspection ConstantConditions
        PendingIntent pItW = PendingIntent.getBroadcast(this, 1, new Intent(this, AlarmOff.class), PendingIntent.FLAG_NO_CREATE);
        if (pItW != null && alarm != null) {
            alarm.cancel(pItW);
        }
    }

    void startSchedulerOn() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for code 2 before making a new one.
        PendingIntent pIntW = PendingIntent.getBroadcast(this, 2, new Intent(this, AlarmOn.class), PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, onHour);
        calendar.set(Calendar.MINUTE, onMinute);
        calendar.set(Calendar.SECOND, 0);

        long alarmTime = calendar.getTimeInMillis();

        // A time at or before now moves to the next day: at 23:10 with 22:00 chosen, the alarm
        // goes to tomorrow at 22:00. Seconds are zeroed, so choosing the current minute also lands
        // tomorrow.
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime += 86400000L;
            calendar.setTimeInMillis(alarmTime);
        }

        if (alarm != null) {
            // Sets one exact alarm that may fire while the device is idle; it does not repeat.
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntW);
        }
    }

    void startScheduler() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for code 1 and updates its extras.
        PendingIntent pIntAl = PendingIntent.getBroadcast(this, 1, new Intent(this, AlarmOff.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, offHour);
        calendar.set(Calendar.MINUTE, offMinute);
        calendar.set(Calendar.SECOND, 0);

        long alarmTime = calendar.getTimeInMillis();

        // Same next-day rule as in startSchedulerOn, applied to the switch-off time.
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime += 86400000L;
            calendar.setTimeInMillis(alarmTime);
        }

        if (alarm != null) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntAl);
        }
    }

    /**
     * Null until an admin dialog is shown; the try blocks around cancel() absorb that case.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onPause() {
        super.onPause();
        // Saves settings, closes the admin dialog and unregisters the receiver, pairing with the
        // registration in onResume.
        savePref();
        try {
            alertDialog.cancel();
        } catch (Exception ignore) {
        }

        unregisterReceiver(valTimerNow);
    }

    static class ShowAdListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        ShowAdListener(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        public void onClick(DialogInterface diInt, int id) {
            // TVs take loadInstAd, other devices showAdRewardForTimer.
            if (((UiModeManager) this.mainActivity.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                this.mainActivity.loadInstAd();
            } else {
                this.mainActivity.showAdRewardForTimer();
            }
        }
    }

    static class DismissListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        DismissListener(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        public void onClick(DialogInterface diInt, int id) {
        }
    }
}
