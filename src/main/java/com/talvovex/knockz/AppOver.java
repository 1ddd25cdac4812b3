/*
 * A black screen over the lock screen while the shortened screen timeout turns the screen off. A
 * touch tells the detector service to close the overlay, which restores the timeout.
 */
package com.talvovex.knockz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class AppOver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View black = new View(this);
        black.setBackgroundColor(Color.BLACK);
        black.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent i = new Intent("com.talvovex.knockz");
                i.putExtra("Action", "closeOverlay");
                sendBroadcast(i);
                finish();
                return true;
            }
        });
        setContentView(black);
    }
}
