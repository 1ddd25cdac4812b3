/*
 * Robolectric tests that create the GestureDetector service and drive it from each of its
 * triggers: overlay taps, accessibility events, the Off shortcut, proximity readings, system
 * broadcasts, alarm firings and preference changes. Each test then checks the visible result, such
 * as keyguard state, started activities, the screen-off timeout setting, scheduled alarms, toasts
 * or the foreground notification. The helpers work as one chain: inFront sets which app the usage
 * stats report in front, tap() hits the service's mFull overlay, and idle() runs main-looper work
 * the service has queued. Most tests write preferences before start(), and some change them
 * afterwards to show the service reacting.
 */
package com.talvovex.knockz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The detector service, driven from each trigger. */
@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final ShadowKeyguardManager keyguard = shadowOf(keyguardManager);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set a minute before the test runs, so every usage event that inFront adds falls in the
     * recent past.
     */
    private final long since = Calendar.getInstance().getTimeInMillis() - 60000;
    /**
     * Each inFront call bumps this counter, so each event is one second later than the one before.
     */
    private int foregroundChanges = 0;
    /**
     * Set by start(), and used by tap() and the assertions to reach the service's views and
     * fields.
     */
    private GestureDetector detector;

    /** The app times taps by the wall clock, so taps are spaced by real sleeps: 50 ms within a tap, 600 ms apart. */
    @Before
    public void setUp() {
        // With a 500 ms window, the 50 ms gap in tap() makes the next tap part of the same
        // sequence, while pause() breaks the sequence.
        prefs.edit().putInt("prefTapSpeed", 500).commit();
    }

    private void pause() throws InterruptedException {
        // 600 ms is longer than the 500 ms window, so the next tap starts a new sequence.
        Thread.sleep(600);
    }

    private GestureDetector start() {
        // Only onCreate runs. The service gets no start command, so everything these tests check
        // must come from creation and later events.
        detector = Robolectric.buildService(GestureDetector.class).create().get();
        return detector;
    }

    private void idle(long millis) {
        // Runs main-looper tasks that are due within the given span, including delayed ones. The
        // taps are still timed by Thread.sleep, because the app reads the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void inFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Event times climb by 1000 ms per call (since + 1000, since + 2000, and so on), so the
        // most recent call names the foreground app.
        shadowOf(usage).addEvent(packageName, since + ++foregroundChanges * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private void tap() throws InterruptedException {
        Thread.sleep(50);
        // An ACTION_OUTSIDE event on mFull counts as one tap. The short idle then lets any
        // main-thread work it queued finish before the next step.
        detector.mFull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(10);
    }

    private void adminActive() {
        // With DevAdminRec active, a lock request succeeds, and the tests read it back through
        // isKeyguardLocked.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, DevAdminRec.class));
    }

    private void lockScreen() {
        // Together these make the device look locked, secure and not interactive, which is the
        // state in which a screen-off broadcast leads to the wake screen.
        keyguard.setinRestrictedInputMode(true);
        keyguard.setIsKeyguardSecure(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private String nextActivity() {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the started
        // activities in order and give null once none are left.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private int screenTimeout() {
        // Returns -1 when the setting has never been written.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /**
     * Finds the scheduled alarm whose PendingIntent equals the given one. A null result means it
     * was never set or has been cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) return alarm;
        }
        return null;
    }

    private Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Quiet hours start at 22:15 and the notification switch is on, so creation alone should add
     * both overlays, register both receivers, schedule the quiet-start alarm and post a foreground
     * notification.
     */
    @Test
    public void startAddsOverlaysRegistersReceiversSetsAlarmsAndNotifies() throws Exception {
        prefs.edit().putBoolean("prefQuiet", true).putInt("quiet_h_start", 22).putInt("quiet_m_start", 15).putBoolean("prefNotif", true).commit();
        start();
        assertTrue(detector.mFull.isAttachedToWindow());
        assertTrue(detector.mDetect.isAttachedToWindow());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.talvovex.knockz")));
        // Only the hour and minute are compared, because the alarm's date depends on when the test
        // runs.
        Calendar quietStart = at(alarmFor(detector.alarmIntentOn).triggerAtTime);
        assertEquals(22, quietStart.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, quietStart.get(Calendar.MINUTE));
        assertNotNull(shadowOf(detector).getLastForegroundNotification());
    }

    @Test
    public void doubleTapOnTheLauncherLocksThroughDeviceAdmin() throws Exception {
        adminActive();
        start();
        // Taps made while another app is in front do not lock.
        inFront("com.example.game");
        tap();
        tap();
        assertFalse(keyguardManager.isKeyguardLocked());
        inFront(detector.defaultHomePackage);
        // This first launcher tap comes within 500 ms of the game taps yet does not pair with
        // them, so a second launcher tap is needed to lock.
        tap();
        assertFalse(keyguardManager.isKeyguardLocked());
        tap();
        assertTrue(keyguardManager.isKeyguardLocked());
    }

    /**
     * With no active admin, two slow taps lead to no attempt and no toast. A third tap, quick
     * after the second, makes a double tap, and the failed lock shows a toast mentioning device
     * admin.
     */
    @Test
    public void slowTapsOrNoDeviceAdminLockNothing() throws Exception {
        start();
        inFront(detector.defaultHomePackage);
        tap();
        pause();
        tap();
        assertNull(ShadowToast.getTextOfLatestToast());
        tap();
        assertFalse(keyguardManager.isKeyguardLocked());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("device admin"));
    }

    /**
     * With prefTripleLock on, two taps are not enough and the third locks. The second half turns
     * triple lock off and prefKeyboard on, and then a double tap does not lock.
     */
    @Test
    public void tripleLockNeedsAThirdTapAndTheKeyboardKeepsTheScreenOn() throws Exception {
        adminActive();
        prefs.edit().putBoolean("prefTripleLock", true).commit();
        start();
        inFront(detector.defaultHomePackage);
        tap();
        tap();
        assertFalse(keyguardManager.isKeyguardLocked());
        tap();
        assertTrue(keyguardManager.isKeyguardLocked());

        // Unlocking the shadow keyguard lets the second half detect a new lock.
        keyguard.setKeyguardLocked(false);
        prefs.edit().putBoolean("prefTripleLock", false).putBoolean("prefKeyboard", true).commit();
        // Gives mDetect a 1 by 10 size before the taps, which is the layout under which the
        // keyboard setting is expected to block the lock.
        detector.mDetect.layout(0, 0, 1, 10);
        // Keeps the earlier three taps from joining the next pair.
        pause();
        tap();
        tap();
        assertFalse(keyguardManager.isKeyguardLocked());
    }

    /**
     * Uses prefMethod "3" with a secure keyguard, under which a launcher double tap writes 1 to
     * the screen-off timeout setting instead of locking.
     */
    private void doubleTapWithScreenTimeoutMethod() throws InterruptedException {
        prefs.edit().putString("prefMethod", "3").commit();
        keyguard.setIsKeyguardSecure(true);
        start();
        inFront(detector.defaultHomePackage);
        tap();
        tap();
        assertEquals(1, screenTimeout());
    }

    /**
     * Without the keyguard the service shows its own mApp view and starts no activity. With
     * prefOffOnLock on and restricted input mode reported, the same double tap starts AppOver.
     */
    @Test
    public void screenTimeoutMethodShowsTheBlackOverlayOrAppOverOnTheLockScreen() throws Exception {
        doubleTapWithScreenTimeoutMethod();
        assertTrue(detector.mApp.isShown());
        assertNull(nextActivity());

        prefs.edit().putBoolean("prefOffOnLock", true).commit();
        keyguard.setinRestrictedInputMode(true);
        pause();
        tap();
        tap();
        assertEquals(AppOver.class.getName(), nextActivity());
    }

    /**
     * In accessibility mode the two overlay taps do not lock, and neither do the events from
     * another app. Only the two events from the launcher package, 50 ms apart, lock the device
     * after the last one.
     */
    @Test
    public void accessibilityServiceTapsInTheLauncherCount() throws Exception {
        adminActive();
        prefs.edit().putBoolean("prefAccessMode", true).commit();
        start();
        AccessibilityTouchService service = Robolectric.setupService(AccessibilityTouchService.class);
        inFront(detector.defaultHomePackage);
        tap();
        tap();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        // These package names reach the service as the "Pkg" extra that AccessibilityTouchService
        // broadcasts.
        for (String from : new String[]{"com.example.game", "com.example.game", detector.defaultHomePackage, detector.defaultHomePackage}) {
            assertFalse(keyguardManager.isKeyguardLocked());
            event.setPackageName(from);
            Thread.sleep(50);
            service.onAccessibilityEvent(event);
            idle(10);
        }
        assertTrue(keyguardManager.isKeyguardLocked());
    }

    /**
     * With prefUnlock on and a locked screen, a screen-off broadcast makes the service start App
     * within 600 ms of looper time. Robolectric only records that start, so the test builds its
     * own App activity to act on.
     */
    private ActivityController<App> wakeScreenAfterScreenOff() {
        prefs.edit().putBoolean("prefUnlock", true).commit();
        lockScreen();
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(600);
        assertEquals(App.class.getName(), nextActivity());
        return Robolectric.buildActivity(App.class).setup();
    }

    private void touch(Activity activity) throws InterruptedException {
        Thread.sleep(50);
        // An ACTION_DOWN on the root view reaches the black view's touch listener, which times
        // touches by the wall clock.
        activity.findViewById(android.R.id.content).getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * mFull is hidden first, so finding it visible at the end proves that App's closeApp broadcast
     * on destroy brought the detector back. Two touches 600 ms apart leave App open, and a third
     * within 500 ms closes it.
     */
    @Test
    public void wakeScreenClosesOnADoubleTapAndTheDetectorComesBack() throws Exception {
        ActivityController<App> wake = wakeScreenAfterScreenOff();
        detector.hideFull();
        touch(wake.get());
        pause();
        touch(wake.get());
        assertFalse(wake.get().isFinishing());
        touch(wake.get());
        assertTrue(wake.get().isFinishing());
        wake.pause().stop().destroy();
        idle(10);
        assertEquals(View.VISIBLE, detector.mFull.getVisibility());
    }

    /**
     * A near reading of 0 closes App after more than 900 but at most 1100 ms of looper time, and
     * AppOver is started in its place. A far reading of 5 starts App again.
     */
    @Test
    public void pocketClosesTheWakeScreenAndFarBringsItBack() throws Exception {
        ActivityController<App> wake = wakeScreenAfterScreenOff();
        // App's own package is reported in front, which is the state in which a pocket reading
        // acts on the wake screen.
        inFront(app.getPackageName());
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        detector.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        idle(900);
        assertFalse(wake.get().isFinishing());
        idle(200);
        assertTrue(wake.get().isFinishing());
        assertEquals(AppOver.class.getName(), nextActivity());

        detector.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(App.class.getName(), nextActivity());
    }

    /**
     * Firing the quiet-start alarm closes App, drops that alarm and schedules the end alarm at 7
     * o'clock. Firing the end alarm starts App again and schedules a new quiet-start alarm.
     */
    @Test
    public void quietHoursAlarmsDisableThenEnableTheWakeScreen() throws Exception {
        prefs.edit().putBoolean("prefQuiet", true).putInt("quiet_h_end", 7).putInt("quiet_m_end", 30).commit();
        ActivityController<App> wake = wakeScreenAfterScreenOff();
        inFront(app.getPackageName());
        alarmFor(detector.alarmIntentOn).operation.send();
        idle(10);
        assertTrue(wake.get().isFinishing());
        assertNull(alarmFor(detector.alarmIntentOn));
        assertEquals(7, at(alarmFor(detector.alarmIntentOff).triggerAtTime).get(Calendar.HOUR_OF_DAY));
        // Clears the started-activity queue, so the next check sees only what the end alarm
        // started.
        shadowOf(app).clearNextStartedActivities();

        alarmFor(detector.alarmIntentOff).operation.send();
        idle(10);
        assertEquals(App.class.getName(), nextActivity());
        assertNotNull(alarmFor(detector.alarmIntentOn));
    }

    /**
     * The service reacts to stored preferences: after prefQuietUpdate the quiet-start alarm is
     * scheduled, and switching prefQuiet off cancels it.
     */
    @Test
    public void quietHoursSwitchedOffCancelTheirAlarms() throws Exception {
        prefs.edit().putBoolean("prefQuiet", true).commit();
        start();
        prefs.edit().putBoolean("prefQuietUpdate", true).commit();
        assertNotNull(alarmFor(detector.alarmIntentOn));
        prefs.edit().putBoolean("prefQuiet", false).commit();
        assertNull(alarmFor(detector.alarmIntentOn));
    }

    @Test
    public void wakeScreenTimeoutDisablesIt() throws Exception {
        ActivityController<App> wake = wakeScreenAfterScreenOff();
        inFront(app.getPackageName());
        ShadowAlarmManager.ScheduledAlarm timeout = alarmFor(detector.timeoutIntentOff);
        // The timeout alarm sits one hour ahead (3,600,000 ms), with 5 s allowed for time passing
        // during the test. Firing it closes App and sets isTimeoutActive.
        assertEquals(60 * 60 * 1000, timeout.triggerAtTime - Calendar.getInstance().getTimeInMillis(), 5000);
        timeout.operation.send();
        idle(10);
        assertTrue(wake.get().isFinishing());
        assertTrue(detector.isTimeoutActive);
    }

    /**
     * With prefNotif unset there is no foreground notification. Turning it on posts one whose text
     * is R.string.pref_memory, and turning it off stops the foreground state.
     */
    @Test
    public void notificationSwitchShowsAndHidesTheForegroundNotification() throws Exception {
        start();
        assertNull(shadowOf(detector).getLastForegroundNotification());
        prefs.edit().putBoolean("prefNotif", true).commit();
        assertEquals(app.getString(R.string.pref_memory),
                shadowOf(detector).getLastForegroundNotification().extras.getString("android.text"));
        prefs.edit().putBoolean("prefNotif", false).commit();
        assertTrue(shadowOf(detector).isForegroundStopped());
    }

    /**
     * Off broadcasts "screenOff" and finishes. The idle delivers the broadcast, after which the
     * service, having an active admin, locks.
     */
    @Test
    public void offShortcutTurnsTheScreenOff() throws Exception {
        adminActive();
        start();
        Activity off = Robolectric.buildActivity(Off.class).setup().get();
        idle(10);
        assertTrue(off.isFinishing());
        assertTrue(keyguardManager.isKeyguardLocked());
    }

    @Test
    public void savedTimeoutComesBackAfterAppOverTouchOrUserPresent() throws Exception {
        // Storing 30000 first makes it visible whether the service puts back the timeout it
        // replaced with 1.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        doubleTapWithScreenTimeoutMethod();
        Activity over = Robolectric.buildActivity(AppOver.class).setup().get();
        // Touching AppOver sends "closeOverlay", which brings back 30000. A later double tap sets
        // 1 again, and ACTION_USER_PRESENT also restores 30000.
        touch(over);
        idle(10);
        assertTrue(over.isFinishing());
        assertEquals(30000, screenTimeout());

        pause();
        tap();
        tap();
        assertEquals(1, screenTimeout());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertEquals(30000, screenTimeout());
    }

    @Test
    public void screenOnShowsTheDetectorAndClosingDialogsHidesTheOverlay() throws Exception {
        doubleTapWithScreenTimeoutMethod();
        assertTrue(detector.mApp.isShown());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle(500);
        assertEquals(View.GONE, detector.mApp.getVisibility());
        // Keeps the hidden view, because the next double tap attaches a new mApp and detaches this
        // one.
        View hidden = detector.mApp;
        pause();
        tap();
        tap();
        assertTrue(detector.mApp.isShown());
        assertFalse(hidden.isAttachedToWindow());

        // mFull is hidden first, so its visibility after ACTION_SCREEN_ON shows that the screen-on
        // broadcast restored it.
        detector.hideFull();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(10);
        assertEquals(View.VISIBLE, detector.mFull.getVisibility());
    }
}
