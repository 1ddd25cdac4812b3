/*
 * The home-screen shortcut's target: asks the detector service to turn the screen off, and closes
 * at once without showing a screen.
 */
package com.talvovex.knockz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Off extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent("com.talvovex.knockz");
        i.putExtra("Action", "screenOff");
        sendBroadcast(i);
        finish();
    }
}
