/*
 * Opening the activity only starts RideForegroundService through ContextCompat, which uses
 * startForegroundService where the platform has it; the activity sets no layout.
 */
package com.privano.safir1833;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.startForegroundService(
                this,
                new Intent(this, RideForegroundService.class)
        );
    }
}
