/*
 * The app's own accessibility service, for accessibility mode: each event it is configured for
 * (xml/accessibility_service) is passed to the detector service as Action "touched" with the
 * event's package in "Pkg".
 */
package com.talvovex.knockz;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityTouchService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() != null) {
            Intent i = new Intent("com.talvovex.knockz");
            i.putExtra("Action", "touched");
            i.putExtra("Pkg", event.getPackageName().toString());
            sendBroadcast(i);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
