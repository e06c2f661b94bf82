/*
 * Activity that only sets the activity_temp layout and has no behaviour of its own.
 */
package com.mivavex.radio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TempActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
    }
}
