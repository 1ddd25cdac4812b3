/*
 * Runs as a long-lived service that detects double or triple taps on the home screen or lock
 * screen and turns the display off, and that can bring up its own activity over the lock screen
 * when the screen goes off or the proximity sensor is uncovered. Taps arrive as ACTION_OUTSIDE
 * events on a 1x1 system overlay or as "touched" broadcasts. onTouchRegistered times them against
 * doubleTapTime, then checkScreenOff and screenOff choose a method from the preferences: a su key
 * event, a black overlay with a 1 ms screen timeout, the AppOver activity, or device-admin
 * lockNow. Alarm, timeout and overlay commands travel as "com.talvovex.knockz" broadcasts with an
 * "Action" extra, while system screen broadcasts show or hide the tap overlay and proximity
 * listener. onCreate must run first, since it builds the managers, overlays and pending intents
 * everything else uses.
 */
package com.talvovex.knockz;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class GestureDetector extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Package of this class; compared with getForegroundApp() to tell when the app's own activity
     * is in front, and used to build the permission name for internal broadcasts below API 33.
     */
    public static final String thisPackageName = GestureDetector.class.getPackage().getName();
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    /**
     * Created on the thread that constructs the service, so all the delayed runnables below run
     * there.
     */
    final Handler handler = new Handler();
    /**
     * Full-screen black overlay added by showOverlay; a new view replaces it on each show, and
     * hideOverlay only fades it to GONE without detaching it.
     */
    ImageView mApp;
    SharedPreferences.Editor editor;
    AudioManager mAudioManager;
    AlarmManager alarm;
    TextView mText;
    private WindowManager.LayoutParams mParamsText;
    SharedPreferences myPreference;
    boolean inPocket;
    boolean isActive;
    int currentRinger;
    PowerManager powerManager;
    Thread myThread;
    SensorManager mSensorManager;
    Sensor proximitySensor;
    KeyguardManager km;
    UsageStatsManager usageStatsManager;
    ActivityManager am;
    TelephonyManager tm;
    int state_move;
    float y_down, x_down, x_start, y_start, x_move, y_move;
    int swipeKeep;
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;
    int statusBarHeight;
    /**
     * 1x1 overlay whose ACTION_OUTSIDE events are treated as taps; showFull and hideFull switch
     * its visibility.
     */
    ImageView mFull;
    /**
     * One-pixel-wide, full-height overlay whose height shrinks when the soft keyboard resizes
     * windows; its layout listener sets isSoftInputVisible.
     */
    ImageView mDetect;
    BroadcastReceiver mReceiver;
    /**
     * Id passed to startForeground for the ongoing notification.
     */
    private int NOTIFICATION = 1;
    private AlarmReceiver mAlarmReceiver;
    private NotificationManager mNM;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mWakeLockSilent;
    private PowerManager.WakeLock mWakeLockFull;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParamsFull;
    WindowManager.LayoutParams mParamsApp;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set when the quiet-hours start alarm or the timeout alarm fires; while true, startScreen
     * skips its launch once and then clears the flag.
     */
    boolean isTimeoutActive = false;
    /**
     * Largest gap in ms between taps that still counts toward a double or triple tap; 300 by
     * default, reloaded from prefTapSpeed.
     */
    int doubleTapTime = 300;
    int widthD, heightD;
    int touchCount = 1;
    /**
     * Built in onCreate with request codes 0, 1 and 2 so the three broadcasts stay distinct
     * PendingIntents.
     */
    PendingIntent alarmIntentOff, alarmIntentOn, timeoutIntentOff;
    /**
     * lastClickTime_1 holds the time of the previous tap and lastClickTime_2 the time of the
     * second tap of the last double tap.
     */
    long lastClickTime_1 = 0;
    long lastClickTime_2 = 0;
    /**
     * User's screen-off timeout saved in onCreate and written back after the 1 ms trick; any value
     * below 10 is replaced by 60000 before use.
     */
    int defaultTimeout = 60000;
    /**
     * Written by mDetect's layout listener; when true and prefKeyboard is on, checkScreenOff
     * ignores taps.
     */
    boolean isSoftInputVisible = false;
    long lastClickTime, preLastClickTime;
    String packageNameNow = "";
    boolean mFgApp = false;
    String prefix = "";
    /**
     * Launcher package found in onCreate; while unlocked, taps count only when this package is in
     * the foreground.
     */
    String defaultHomePackage;
    List<String> cameraNames = null;
    boolean lock = false;
    boolean screenOffFromApp;
    /**
     * Hides the tap overlay 10 s after it is armed, but only while the lock screen is up and this
     * app is not in front; each tap and each screen-on push it back out.
     */
    Runnable hideFullDelayed = new Runnable() {
        public void run() {
            if (km.inKeyguardRestrictedInputMode() && !getForegroundApp().equals(thisPackageName)) {
                hideFull();
            }
        }
    };
    /**
     * Fades out the black overlay and restores the saved timeout 10 s after showOverlay, in case
     * the display did not turn off.
     */
    Runnable hideDelayed = new Runnable() {
        public void run() {
            Log.i("mApp", "timeout");
            hideOverlay();
        }
    };
    /**
     * Posted 1 s after the proximity sensor reads covered and removed when it reads uncovered, so
     * only a cover lasting a full second calls disable().
     */
    Runnable startInPocket = new Runnable() {
        public void run() {
            disable();
        }
    };
    /**
     * Checks isHeld first because releasing a WakeLock that is not held throws.
     */
    Runnable releaseWake = new Runnable() {
        public void run() {
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    };

    /**
     * Ignores the tap when the keyboard is up and prefKeyboard is on. Otherwise, on the lock
     * screen with prefUnlock and method "3", it opens this app's screen instead of turning the
     * display off; e.g. locked, prefUnlock true, method "3" leads to startScreen, while the same
     * state with method "1" leads to screenOff.
     */
    private void checkScreenOff() {

        if (!isSoftInputVisible || !myPreference.getBoolean("prefKeyboard", false)) {
            if (km.inKeyguardRestrictedInputMode() && myPreference.getBoolean("prefUnlock", false) && myPreference.getString("prefMethod", "1").equals("3")) {
                startScreen();
            } else {
                screenOff();
            }
        }//end isSoftInputVisible
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Acts only on these five keys; other settings take effect without a callback because
        // every method reads them from myPreference when it runs.
        if (key.equals("prefTapSpeed")) {
            doubleTapTime = myPreference.getInt("prefTapSpeed", 300);
        } else if (key.equals("prefQuietUpdate")) {
            if (myPreference.getBoolean("prefQuietUpdate", false)) {
                // setAlarm cancels both quiet-hour alarms and re-arms the start alarm only when
                // prefQuiet is on.
                setAlarm();
            }
        } else if (key.equals("prefQuiet")) {
            if (!myPreference.getBoolean("prefQuiet", false)) {
                // Turning quiet hours off drops both pending alarms, so the start/end chain stops.
                alarm.cancel(alarmIntentOn);
                alarm.cancel(alarmIntentOff);
            }
        } else if (key.equals("prefUnlock")) {
            if (!myPreference.getBoolean("prefUnlock", false)) {
                alarm.cancel(alarmIntentOn);
                alarm.cancel(alarmIntentOff);
                // Turning prefUnlock off also stops the proximity listener, so uncovering the
                // sensor no longer wakes the screen.
                unregisterProxy();
            } else {
                setAlarm();
            }
        } else if (key.equals("prefNotif")) {
            // Toggles foreground status with the preference; showNotification calls
            // startForeground and hideNotification calls stopForeground.
            if (myPreference.getBoolean("prefNotif", false)) {
                showNotification();
            } else
                hideNotification();
        }
    }

    private void hideNotification() {
        // Passing true also removes the notification; the service keeps running, just not in the
        // foreground.
        stopForeground(true);
    }

    /**
     * Does nothing on the lock screen unless prefOffOnLock is set. The method comes from
     * prefMethod: "2" runs a key event through su; "3" with a secure keyguard uses the timeout
     * trick (black overlay when unlocked, AppOver when locked); anything else, including "3" on a
     * non-secure keyguard, falls through to lockNow when device admin is active, or a toast
     * otherwise.
     */
    private void screenOff() {
        if (myPreference.getBoolean("prefOffOnLock", false) || !km.inKeyguardRestrictedInputMode()) {
            if (myPreference.getString("prefMethod", "1").equals("2")) {
                try {
                    // waitFor blocks the calling thread until su exits; an IOException, e.g. when
                    // no su binary exists, ends in the toast.
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 26"}).waitFor();
                } catch (IOException | InterruptedException e) {
                    Toast.makeText(this, "Launch error! Is your phone rooted?", Toast.LENGTH_LONG).show();
                }
            } else if (km.isKeyguardSecure() && !km.inKeyguardRestrictedInputMode() && myPreference.getString("prefMethod", "1").equals("3")) {
                // Sets the system screen-off timeout to 1 ms so the display times out almost at
                // once; hideOverlay, screen-off, user-present and onDestroy write defaultTimeout
                // back.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
                showOverlay();
            } else if (km.isKeyguardSecure() && km.inKeyguardRestrictedInputMode() && myPreference.getString("prefMethod", "1").equals("3")) {
                // On the lock screen a window overlay is not used; the AppOver activity covers the
                // screen while the 1 ms timeout runs out.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
                showOverlayNew();
            } else if (devicePolicyManager.isAdminActive(adminComponent)) {
                // Device-admin path, used when method "1" is chosen or the timeout trick does not
                // apply.
                devicePolicyManager.lockNow();
            } else
                Toast.makeText(GestureDetector.this, "Launch error! Please activate device admin for KnockOn", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the start alarm is armed here; the end alarm is armed when the start alarm fires
     * (alarmOn), and the end alarm re-arms the next start (alarmOff), so the two chain.
     */
    private void setAlarm() {
        alarm.cancel(alarmIntentOn);
        alarm.cancel(alarmIntentOff);
        if (myPreference.getBoolean("prefQuiet", false)) {
            setAlarmOn();
        }
    }

    @SuppressLint("NewApi")
    private void setAlarmOff() {
        // Re-fetches AlarmManager and cancels the old end alarm before setting a new one.
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(alarmIntentOff);
        int hour = myPreference.getInt("quiet_h_end", 0);
        int minute = myPreference.getInt("quiet_m_end", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only hour and minute are replaced, so seconds and milliseconds stay at the current
        // time's.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        // Moves a time already past to tomorrow; e.g. now 22:15 with end 07:00 gives today 07:00,
        // which is past, so the alarm is set for tomorrow 07:00.
        if (calNow.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // setExactAndAllowWhileIdle can fire during Doze on M and later; KitKat and later need
        // setExact because set may be batched there, while before KitKat set is exact.
        if (SDK_NUMBER >= Build.VERSION_CODES.M) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOff);
        } else if (SDK_NUMBER >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOff);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOff);
        }
    }

    @SuppressLint("NewApi")
    private void setAlarmOn() {
        // Same scheduling as setAlarmOff but for the quiet_h_start/quiet_m_start time and
        // alarmIntentOn; e.g. now 21:00 with start 23:30 fires today at 23:30.
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(alarmIntentOn);
        int hour = myPreference.getInt("quiet_h_start", 0);
        int minute = myPreference.getInt("quiet_m_start", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        if (calNow.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (SDK_NUMBER >= Build.VERSION_CODES.M)
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        else if (SDK_NUMBER >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        }
    }

    @SuppressLint("NewApi")
    private void setTimeout() {
        // Any earlier timeout alarm is cancelled first, so only the latest call counts.
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(timeoutIntentOff);
        Calendar cal = Calendar.getInstance();
        Log.i("setTimeout", "setTimeout");
        // "1" means no timeout and leaves only the cancel. "2" to "9" add 10 min, 30 min, 1, 2, 3,
        // 4, 6 or 10 h to now; e.g. "5" at 14:00 fires at 16:00. An unlisted value adds nothing,
        // so the alarm is set for the current time.
        if (!myPreference.getString("prefTimeout", "4").equals("1")) {
            if (myPreference.getString("prefTimeout", "4").equals("2")) {
                cal.add(Calendar.MINUTE, 10);
            } else if (myPreference.getString("prefTimeout", "4").equals("3")) {
                cal.add(Calendar.MINUTE, 30);
            } else if (myPreference.getString("prefTimeout", "4").equals("4")) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
            } else if (myPreference.getString("prefTimeout", "4").equals("5")) {
                cal.add(Calendar.HOUR_OF_DAY, 2);
            } else if (myPreference.getString("prefTimeout", "4").equals("6")) {
                cal.add(Calendar.HOUR_OF_DAY, 3);
            } else if (myPreference.getString("prefTimeout", "4").equals("7")) {
                cal.add(Calendar.HOUR_OF_DAY, 4);
            } else if (myPreference.getString("prefTimeout", "4").equals("8")) {
                cal.add(Calendar.HOUR_OF_DAY, 6);
            } else if (myPreference.getString("prefTimeout", "4").equals("9")) {
                cal.add(Calendar.HOUR_OF_DAY, 10);
            }
            if (SDK_NUMBER >= Build.VERSION_CODES.M)
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timeoutIntentOff);
            else if (SDK_NUMBER >= Build.VERSION_CODES.KITKAT)
                alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timeoutIntentOff);
            else
                alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timeoutIntentOff);
        }
    }

    /**
     * Acts only on the lock screen while this app's own activity is in front: it starts AppOver,
     * turns the display off and broadcasts "close". Called by the pocket runnable, the quiet-hours
     * start alarm and the timeout alarm.
     */
    public void disable() {
        if (km.inKeyguardRestrictedInputMode()) {
            if (getForegroundApp().equals(thisPackageName)) {
                screenOffFromApp = true;
                showOverlayNew();
                screenOff();
                // AlarmReceiver here has no "close" branch, so this broadcast is for other
                // receivers of the same action.
                Intent i = new Intent("com.talvovex.knockz");
                i.putExtra("Action", "close");
                sendBroadcast(i);
            }
        }
    }

    /**
     * Brings up this app's screen only if the lock screen is up and the display is off; called
     * when quiet hours end.
     */
    public void enable() {
        if (km.inKeyguardRestrictedInputMode() && !powerManager.isScreenOn()) {
            startScreen();
        }
    }

    /**
     * From Lollipop on, with usage stats available, it scans the last hour of usage events and
     * returns the package with the latest MOVE_TO_FOREGROUND. It returns "" when there is none,
     * e.g. without usage access or without app switches in that hour. Earlier versions return the
     * package of the most recent task.
     */
    @SuppressLint("NewApi")
    public String getForegroundApp() {
        String fg = "";
        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP && usageStatsManager != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -1);
            Calendar cal_now = Calendar.getInstance();
            long start_time = cal.getTimeInMillis();
            long end_time = cal_now.getTimeInMillis();
            UsageEvents uEvents = usageStatsManager.queryEvents(start_time, end_time);
            // Starting at 1 lets any real timestamp win; the strict > keeps the first of two
            // events with equal timestamps.
            long lastRunAppTimeStamp = 1L;
            // One Event object is refilled by getNextEvent on each pass instead of allocating per
            // event.
            UsageEvents.Event event = new UsageEvents.Event();
            while (uEvents.hasNextEvent()) {
                uEvents.getNextEvent(event);
                if (event.getTimeStamp() > lastRunAppTimeStamp && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    lastRunAppTimeStamp = event.getTimeStamp();
                    fg = event.getPackageName();
                }
            }
            return fg;
        } else {
            ActivityManager.RecentTaskInfo foregroundTaskInfo = null;
            // Asking for at most one task returns the most recent, which is taken as the
            // foreground app.
            List<ActivityManager.RecentTaskInfo> info = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            if (info == null) {
                fg = "";
            } else {
                if (info.size() > 0) {
                    foregroundTaskInfo = info.get(0);
                }
                if (foregroundTaskInfo != null)
                    fg = foregroundTaskInfo.baseIntent.getComponent().getPackageName();
            }
        }
        return fg;
    }

    public void hideFull() {
        mFull.setVisibility(View.INVISIBLE);
    }

    /**
     * With method "3" it first undoes the 1 ms timeout, then fades the black overlay over 180 ms
     * and sets it GONE. The view stays attached until showOverlay or onDestroy removes it.
     */
    public void hideOverlay() {
        if (myPreference.getString("prefMethod", "1").equals("3")) {
            // Keeps a 1 ms value from being restored as the user's timeout: anything under 10
            // becomes 60000.
            if (defaultTimeout < 10)
                defaultTimeout = 60000;
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
        }
        if (mApp != null && mApp.isShown()) {
            mApp.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        public void run() {
                            mApp.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * ADJUST_RESIZE makes this one-pixel overlay shrink with the app windows when the keyboard
     * opens. Its height is compared with two thirds of the long side in portrait or the short side
     * in landscape; e.g. heightD 1920 gives a threshold of 1280, so a height of 1100 counts as
     * keyboard visible.
     */
    public void initDetect() {
        mDetect = new ImageView(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        mDetect.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                float height = mDetect.getHeight();
                switch (getResources().getConfiguration().orientation) {

                    case Configuration.ORIENTATION_PORTRAIT:
                        if (height < (heightD / 1.5f)) {
                            isSoftInputVisible = true;
                            // While the keyboard is up the tap overlay is not hidden; hiding is
                            // re-armed for 10 s once the keyboard closes.
                            handler.removeCallbacks(hideFullDelayed);
                        } else {
                            isSoftInputVisible = false;
                            handler.postDelayed(hideFullDelayed, 10 * 1000);
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if (height < (widthD / 1.5f)) {
                            isSoftInputVisible = true;
                            handler.removeCallbacks(hideFullDelayed);
                        } else {
                            isSoftInputVisible = false;
                            handler.postDelayed(hideFullDelayed, 10 * 1000);
                        }
                        break;
                }

            }
        });
        mWindowManager.addView(mDetect, params);
    }

    public void initFull() {
        mFull = new ImageView(this);
        // FLAG_WATCH_OUTSIDE_TOUCH with FLAG_NOT_TOUCH_MODAL lets touches elsewhere reach other
        // windows while this 1x1 view still gets ACTION_OUTSIDE for them.
        mParamsFull = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mParamsFull.gravity = Gravity.TOP | Gravity.LEFT;

        mFull.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Locked: every outside touch counts. Unlocked: it counts only with prefAccessMode
                // off and the launcher in front; with prefAccessMode on, unlocked taps come
                // through the "touched" broadcast instead.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (!myPreference.getBoolean("prefAccessMode", false) || km.inKeyguardRestrictedInputMode()) {
                        if (defaultHomePackage.equals(getForegroundApp()) || km.inKeyguardRestrictedInputMode()) {
                            onTouchRegistered();
                        }
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        // Display it on top of other applications.
        mWindowManager.addView(mFull, mParamsFull);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder so clients bound in the same process can get this service instance
        // directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences and managers must be ready before initFull, initDetect and setAlarm below,
        // which use them.
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        myPreference.registerOnSharedPreferenceChangeListener(this);
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 25 dp in pixels, rounded up; e.g. density 2.75 gives 68.75, stored as 69.
        statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
        editor = myPreference.edit();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and ON_AFTER_RELEASE keeps it on
        // briefly after release.
        mWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "knockz");
        mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "knockzSilent");
        mWakeLockFull = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "knockzFull");
        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        }

        adminComponent = new ComponentName(this, DevAdminRec.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        screenOffFromApp = false;
        // Saves the user's timeout before any 1 ms write so it can be restored.
        defaultTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        if (defaultTimeout < 10)
            defaultTimeout = 60000;
        doubleTapTime = myPreference.getInt("prefTapSpeed", 300);

        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthD = size.x;
        heightD = size.y;
        // Normalises so widthD is the short side and heightD the long side; e.g. 1920x1080 read in
        // landscape becomes widthD 1080, heightD 1920.
        if (size.x > size.y) {
            widthD = size.y;
            heightD = size.x;
        }
        // One twenty-fifth of the short side; 1080 gives 43.
        swipeKeep = widthD / 25;

        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so
        // ScreenReceiver is registered here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        mAlarmReceiver = new AlarmReceiver();
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.talvovex.knockz");
        // Receives the alarm, timeout and command broadcasts that the pending intents below send.
        registerInternalReceiver(this, mAlarmReceiver, alarmFilter);

        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentOn = new Intent("com.talvovex.knockz");
        intentOn.putExtra("Action", "alarmOn");
        // The three intents differ only in extras, which PendingIntent matching ignores, so
        // distinct request codes are what keep them separate.
        alarmIntentOn = PendingIntent.getBroadcast(this, 0, intentOn, 0);

        Intent intentOff = new Intent("com.talvovex.knockz");
        intentOff.putExtra("Action", "alarmOff");
        alarmIntentOff = PendingIntent.getBroadcast(this, 1, intentOff, 0);

        Intent intent = new Intent("com.talvovex.knockz");
        intent.putExtra("Action", "timeoutOff");
        timeoutIntentOff = PendingIntent.getBroadcast(this, 2, intent, 0);

        // Both overlays need mWindowManager and, for initDetect, the display size computed above.
        initFull();
        initDetect();

        // Placeholder that is not attached to any window; showOverlay replaces it when the black
        // overlay is first needed.
        mApp = new ImageView(this);

        final Intent intentHome = new Intent(Intent.ACTION_MAIN);
        intentHome.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intentHome, PackageManager.MATCH_DEFAULT_ONLY);
        // A result in package "android" is the system chooser, meaning no default launcher is set;
        // a brand-based guess is used instead.
        if (resolveInfo != null && resolveInfo.activityInfo != null && !resolveInfo.activityInfo.packageName.equals("android")) {
            defaultHomePackage = resolveInfo.activityInfo.packageName;
        } else {
            final String brand = Build.BRAND;
            if (brand != null && brand.toLowerCase().contains("samsu")) {
                defaultHomePackage = "com.sec.android.app.launcher";
            } else {
                defaultHomePackage = "com.android.launcher";
            }
        }
        // Re-arms the quiet-hours start alarm on every service start, since the chain lives only
        // in AlarmManager.
        setAlarm();
        if (myPreference.getBoolean("prefNotif", false)) {
            showNotification();
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup mirrors onCreate: restore the saved timeout, unregister both receivers and the
        // proximity listener, then remove the overlays.
        myPreference.unregisterOnSharedPreferenceChangeListener(this);
        if (defaultTimeout < 10)
            defaultTimeout = 60000;
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
        unregisterReceiver(mReceiver);
        unregisterReceiver(mAlarmReceiver);
        unregisterProxy();
        if (mWindowManager != null) {
            // removeView throws for a view that is not attached; the catch lets the notification
            // removal and super.onDestroy still run.
            try {
                if (mFull != null)
                    mWindowManager.removeView(mFull);
                if (mDetect != null)
                    mWindowManager.removeView(mDetect);
                if (mApp != null)
                    mWindowManager.removeView(mApp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hideNotification();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of exactly 0 is treated as covered. Covered schedules disable() 1 s later;
            // uncovered cancels it and, on the lock screen with the display off, opens this app's
            // screen.
            if (event.values[0] == 0.0) {
                handler.postDelayed(startInPocket, 1000);
            } else {
                if (km.inKeyguardRestrictedInputMode() && !powerManager.isScreenOn()) {
                    startScreen();
                }
                handler.removeCallbacks(startInPocket);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; no extras are
        // read here.
        return START_STICKY;
    }

    /**
     * Each call pushes the tap overlay's hide timer back 10 s and compares this tap with two
     * stored times. With doubleTapTime 300 and taps at 0, 200 and 350 ms: the tap at 200 is 200 ms
     * after the first, so it is a double tap and lastClickTime_2 becomes 200; the tap at 350 is
     * 150 ms after that, so it is the third tap. Gaps of 20 ms or less are ignored as repeats.
     */
    public void onTouchRegistered() {
        handler.removeCallbacks(hideFullDelayed);
        handler.postDelayed(hideFullDelayed, 10 * 1000);
        long clickTime = System.currentTimeMillis();
        float timeSinceLastClick_1 = clickTime - lastClickTime_1;
        float timeSinceLastClick_2 = clickTime - lastClickTime_2;
        if (timeSinceLastClick_2 < (doubleTapTime) && timeSinceLastClick_2 > 20) {//tap right after a double tap
            // Locks on the third tap only in triple-tap mode; the double-tap branch below locks
            // only outside it.
            if (myPreference.getBoolean("prefLock", true) && myPreference.getBoolean("prefTripleLock", false)) {
                checkScreenOff();
            }
        } else if (timeSinceLastClick_1 < (doubleTapTime) && timeSinceLastClick_1 > 20) {//double tap

            if (myPreference.getBoolean("prefLock", true) && !myPreference.getBoolean("prefTripleLock", false)) {
                checkScreenOff();
            }
            // Marks this tap as the end of a double tap so a quick next tap is taken as the third.
            lastClickTime_2 = clickTime;
        }
        lastClickTime_1 = clickTime;
    }

    /** Registers a receiver for this app's own broadcasts: not exported from 33, below it guarded by the signature permission. */
    static void registerInternalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (SDK_NUMBER >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler means onReceive runs on the main thread.
            context.registerReceiver(receiver, filter, thisPackageName + ".permission.INTERNAL", null);
        }
    }

    public void registerProxy() {
        // Does nothing on devices without a proximity sensor.
        if (proximitySensor != null) {
            mSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void showFull() {
        mFull.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a minimum-priority notification, hidden on the lock screen from Lollipop on, whose
     * tap opens the store listing in the market URI; startForeground then posts it and keeps the
     * service in the foreground.
     */
    @SuppressLint("NewApi")
    public void showNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.pref_memory))
                .setPriority(Notification.PRIORITY_MIN);
        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.knockz.pro")), 0));
        Notification note = builder.build();
        // The three flags are distinct bits, so adding them gives the same value as OR-ing them.
        note.flags |= Notification.FLAG_ONGOING_EVENT + Notification.FLAG_NO_CLEAR + Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(NOTIFICATION, note);
    }

    /**
     * Runs only when no black overlay is showing. It detaches any old view, adds a new full-screen
     * black one that fades in over 180 ms, and schedules its removal in 10 s; with the 1 ms
     * timeout set by screenOff, the screen goes dark and then off.
     */
    public void showOverlay() {
        if (mApp == null || !mApp.isShown()) {
            // A view left attached but GONE by hideOverlay still has a parent and must be removed
            // before the new one is added.
            if (mApp != null && mApp.getParent() != null)
                mWindowManager.removeView(mApp);
            mApp = new ImageView(this);
            mApp.setBackgroundColor(Color.BLACK);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            mApp.setAlpha(0f);
            mApp.setVisibility(View.VISIBLE);
            mWindowManager.addView(mApp, params);
            mApp.animate()
                    .alpha(1f)
                    .setDuration(180);
            handler.removeCallbacks(hideDelayed);
            handler.postDelayed(hideDelayed, 10 * 1000);
            Log.i("mApp", "mApp");
        }
    }

    public void showOverlayD() {
    }

    /**
     * NO_HISTORY keeps AppOver off the back stack, and NEW_TASK with CLEAR_TASK starts it fresh in
     * its own task, as a service context requires.
     */
    public void showOverlayNew() {
        Intent intent = new Intent(GestureDetector.this, AppOver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showOverlayNormal() {
        // Same launch as showOverlayNew but for AppOverNormal.
        Intent intent = new Intent(GestureDetector.this, AppOverNormal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * With prefUnlock on and no suppression, it arms the auto-off timeout, listens to the
     * proximity sensor, opens the App activity and removes any black overlay.
     */
    public void startScreen() {
        if (myPreference.getBoolean("prefUnlock", false) && !isTimeoutActive) {
            setTimeout();
            registerProxy();
            Intent i = new Intent(GestureDetector.this, App.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            hideOverlay();
        }
        // Cleared even when the launch was skipped, so one alarm suppresses only the next
        // startScreen call.
        isTimeoutActive = false;
    }

    public void unregisterProxy() {
        // Mirrors registerProxy; without a sensor there is nothing to unregister.
        if (proximitySensor != null) {
            mSensorManager.unregisterListener(this, proximitySensor);
        }
    }

    /**
     * Dispatches on the "Action" extra of internal broadcasts from the alarms, the activities and
     * other parts of the app.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getExtras().getString("Action");
                // "touched" reports a tap from elsewhere in the app together with the package
                // under it; it counts only in access mode, while unlocked and on the launcher.
                if (action.equals("touched") && myPreference.getBoolean("prefAccessMode", false) && !km.inKeyguardRestrictedInputMode()) {
                    if (intent.getExtras().getString("Pkg").equals(defaultHomePackage)) {
                        onTouchRegistered();
                    }
                } else if (action.equals("closeOverlay")) {
                    hideOverlay();
                } else if (action.equals("screenOff")) {
                    Log.i("AlarmReceiver", "screenOff");
                    screenOff();
                } else if (action.equals("closeApp")) {
                    // Sent when this app's screen closes: the tap overlay comes back, and on the
                    // lock screen it is hidden again after 10 s.
                    showFull();
                    if (km.inKeyguardRestrictedInputMode())
                        handler.postDelayed(hideFullDelayed, 10 * 1000);
                } else if (action.equals("alarmOn")) {
                    // Quiet hours begin: suppress the next startScreen, stop proximity wakeups,
                    // schedule the end alarm and close this app's screen if it is showing.
                    isTimeoutActive = true;
                    unregisterProxy();
                    alarm.cancel(alarmIntentOn);
                    Log.i("", "alarmOn aus");
                    setAlarmOff();
                    disable();
                } else if (action.equals("alarmOff")) {
                    // Quiet hours end: lift the suppression, re-arm tomorrow's start, resume
                    // proximity wakeups and bring up this app's screen if locked with the display
                    // off.
                    isTimeoutActive = false;
                    alarm.cancel(alarmIntentOff);
                    Log.i("", "alarmOff an");
                    setAlarmOn();
                    registerProxy();
                    enable();
                } else if (action.equals("timeoutOff")) {
                    // The auto-off time set by setTimeout has passed; this closes this app's
                    // screen and suppresses the next startScreen.
                    isTimeoutActive = true;
                    Log.i("action", "timeoutOff: ");
                    disable();
                    alarm.cancel(timeoutIntentOff);
                }
            }//end intent null
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Gives a bound client in the same process the running service instance.
         */
        GestureDetector getService() {
            return GestureDetector.this;
        }
    }

    /**
     * Handles the system screen and unlock broadcasts registered in onCreate.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Screen on: the pending auto-off is dropped and the tap overlay is shown, to
                    // be hidden after 10 s if the lock screen is up.
                    alarm.cancel(timeoutIntentOff);
                    showFull();
                    if (km.inKeyguardRestrictedInputMode())
                        handler.postDelayed(hideFullDelayed, 10 * 1000);
                } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    Log.i("onReceive", "ACTION_CLOSE_SYSTEM_DIALOGS");
                    // Closing system dialogs also removes the black overlay and restores the saved
                    // timeout.
                    hideOverlay();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i("", "ACTION_SCREEN_OFF");
                    // Screen off: a black overlay left from method "3" is removed and the saved
                    // timeout restored, and the tap overlay's hide timer is cancelled.
                    if (myPreference.getString("prefMethod", "1").equals("3"))
                        hideOverlay();
                    handler.removeCallbacks(hideFullDelayed);
                    if (myPreference.getBoolean("prefUnlock", false)) {

                        if (!km.inKeyguardRestrictedInputMode() && km.isKeyguardSecure() && devicePolicyManager.isAdminActive(adminComponent) && !myPreference.getString("prefMethod", "1").equals("3")) {
                            // On a secure device that is still unlocked, device admin locks it at
                            // once (not with method "3") so the keyguard is up before this app's
                            // screen appears.
                            devicePolicyManager.lockNow();
                        }
                        Runnable startScreenDelayed = new Runnable() {
                            public void run() {
                                if (!getForegroundApp().equals(thisPackageName) && ((km.inKeyguardRestrictedInputMode() && km.isKeyguardSecure()) || (!km.isKeyguardSecure()))) {
                                    startScreen();
                                }
                            }
                        };
                        // Half a second later, once the keyguard state has settled, this app's
                        // screen is opened if it is not already in front and the device is locked
                        // securely or has no secure lock.
                        handler.postDelayed(startScreenDelayed, 500);
                        screenOffFromApp = false;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    // Unlocked: suppression is cleared, the auto-off is cancelled, the user's
                    // timeout is restored, the tap overlay stays visible with no hide timer, and
                    // proximity wakeups stop.
                    isTimeoutActive = false;

                    alarm.cancel(timeoutIntentOff);
                    if (defaultTimeout < 10)
                        defaultTimeout = 60000;
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
                    handler.removeCallbacks(hideFullDelayed);
                    showFull();
                    unregisterProxy();
                }
            }//end intent null
        }
    }
}
