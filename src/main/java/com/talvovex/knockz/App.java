/*
 * The black wake screen over the lock screen, keeping the screen on. Two touches within
 * "prefTapSpeed" close it, and so does Action "close" from the detector service; as it goes away
 * it sends Action "closeApp" so that the service shows its detector window again.
 */
package com.talvovex.knockz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class App extends Activity {

    long lastTouchTime = 0;

    final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("close".equals(intent.getStringExtra("Action"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final int tapSpeed = PreferenceManager.getDefaultSharedPreferences(this).getInt("prefTapSpeed", 300);
        View black = new View(this);
        black.setBackgroundColor(Color.BLACK);
        black.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long touchTime = System.currentTimeMillis();
                    if (touchTime - lastTouchTime < tapSpeed) {
                        finish();
                    }
                    lastTouchTime = touchTime;
                }
                return true;
            }
        });
        setContentView(black);

        GestureDetector.registerInternalReceiver(this, closeReceiver, new IntentFilter("com.talvovex.knockz"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        Intent i = new Intent("com.talvovex.knockz");
        i.putExtra("Action", "closeApp");
        sendBroadcast(i);
        super.onDestroy();
    }
}
