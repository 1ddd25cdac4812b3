/*
 * The launcher entry: starts the detector service and the settings screen, and on a first run
 * ("tut_3" not yet recorded) opens the tutorial over it. It shows nothing of its own.
 */
package com.talvovex.knockz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, GestureDetector.class));
        startActivity(new Intent(this, SettingsFrag.class));
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tut_3", false)) {
            startActivity(new Intent(this, Tutorial.class));
        }
        finish();
    }
}
