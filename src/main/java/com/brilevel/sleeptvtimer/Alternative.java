/*
 * Shows two checkboxes for whether the app may draw overlays and change system settings. They are
 * refreshed each time the screen comes back into view, and the screen closes itself once both are
 * granted. So after the user grants them in system settings and returns, it simply finishes.
 * Cancel closes it, and the other button opens the system's app management settings.
 */
package com.brilevel.sleeptvtimer;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

public class Alternative extends AppCompatActivity implements View.OnClickListener {

    CheckBox chOver, chModify;
    Button cancelBtn, openSetting;


    @Override
    public void onClick(View view) {
        if (view == cancelBtn)
            finish();

        if (view == openSetting){
            try {
                // If no activity handles this settings action, the exception is ignored and the
                // screen stays open.
                startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            } catch (Exception ignored) { }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alternative);


        chOver = findViewById(R.id.checkBoxOver);
        chModify = findViewById(R.id.checkBoxWrite);
        cancelBtn = findViewById(R.id.cancelBtn);
        openSetting = findViewById(R.id.openSetting);

        cancelBtn.setOnClickListener(this);
        openSetting.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus goes back to the settings button on every resume, so key navigation starts there.
        openSetting.requestFocus();

        boolean canWrite = Settings.System.canWrite(getApplicationContext());
        boolean drawOverlays = Settings.canDrawOverlays(this) ;

        chOver.setChecked(drawOverlays);
        chModify.setChecked(canWrite);

        // Once both permissions are granted, this screen has nothing left to ask for, so it
        // closes.
        if(drawOverlays && canWrite){
            finish();
        }

    }
}
