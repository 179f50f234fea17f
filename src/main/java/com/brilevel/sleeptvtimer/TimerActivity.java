/*
 * Inflates the activity_timer layout and adds no behavior of its own beyond the base activity.
 */
package com.brilevel.sleeptvtimer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TimerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
    }
}
