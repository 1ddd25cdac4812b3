/*
 * Robolectric tests that open SettingsFrag as an activity and check how it responds to the pro
 * package, device admin state, stored preference changes and entry clicks. Without the pro
 * package, the pro entries and the tap-speed slider are locked and an ad banner fades in. Counted
 * preference changes bring interstitial ads. Some switches start system screens or time pickers
 * that write the quiet-hours window. The shortcut and uninstall entries send their own intents.
 * Preferences are written straight to shared preferences, so each check goes through the screen's
 * preference listener, not through the views.
 */
package com.talvovex.knockz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragTest {

    /**
     * These four entries are disabled and carry an icon without the pro package. The tap-speed
     * slider is checked apart because its lock shows through SeekBarPreference's icon and disabled
     * bar.
     */
    private static final String[] PRO_KEYS = {"prefQuiet", "prefTripleLock", "prefKeyboard", "prefTimeout"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DevAdminRec.class);
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SettingsFrag open() {
        // setup() takes the activity through create, start, resume and visible, so the preference
        // list exists before any lookup.
        return Robolectric.buildActivity(SettingsFrag.class).setup().get();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View tapSpeedView(SettingsFrag settings) {
        // getView builds and binds the row, which runs SeekBarPreference.onBindView, so the icon
        // and bar state can be read.
        return settings.findPreference("prefTapSpeed").getView(null, settings.getListView());
    }

    /** Test code alone installs a pro package signed like the app. */
    private void installPro() {
        // Any signature works, as long as the app and the pro package carry the same one.
        Signature signature = new Signature("0a0b0c");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Gives the app's own package info the matching signature, so the two compare equal.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo pro = new PackageInfo();
        // The package name SettingsFrag.AUTOSTART is what makes the screen treat pro as installed.
        pro.packageName = SettingsFrag.AUTOSTART;
        pro.signatures = new Signature[]{signature};
        packages.installPackage(pro);
    }

    private DevicePolicyManager policy() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Test
    public void freeInstallOpensWithSummariesDividerLockedProEntriesAndBanner() {
        SettingsFrag settings = open();
        for (String key : new String[]{"prefLock", "prefMethod", "prefOffOnLock", "prefUnlock", "prefTripleLock", "prefKeyboard",
                "prefQuiet", "prefTimeout", "prefTapSpeed", "prefAccessMode", "prefNotif", "prefShortcut", "u"}) {
            assertTrue(key, settings.findPreference(key).getTitle().length() > 0);
        }
        // "1 h" is the timeout summary shown before anything is stored.
        assertEquals("1 h", settings.findPreference("prefTimeout").getSummary());
        assertEquals(settings.getString(R.string.pref_method_sum), settings.findPreference("prefMethod").getSummary());
        assertEquals(R.drawable.divider_pref, shadowOf(settings.getListView().getDivider()).getCreatedFromResId());

        for (String key : PRO_KEYS) {
            assertFalse(key, settings.findPreference(key).isEnabled());
            assertNotNull(key, settings.findPreference(key).getIcon());
        }
        assertFalse(settings.findPreference("prefTapSpeed").isEnabled());
        View slider = tapSpeedView(settings);
        assertEquals(View.VISIBLE, slider.findViewById(R.id.iconSeek).getVisibility());
        SeekBar bar = slider.findViewById(R.id.seekBarPrefSeekBar);
        // A disabled SeekBar does not handle the key, so onKeyDown returns false and
        // onProgressChanged never persists.
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // No stored value shows that binding the slider wrote nothing.
        assertFalse(prefs.contains("prefTapSpeed"));

        View banner = settings.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner starts fully transparent and is fully opaque after 1000 ms of looper time.
        assertEquals(0f, banner.getAlpha(), 0f);
        idle(1000);
        assertEquals(1f, banner.getAlpha(), 0f);
    }

    @Test
    public void proInstallEnablesEntriesHidesBannerAndTheSliderStoresMilliseconds() {
        installPro();
        // The service is created before any change, so its preference listener sees the slider's
        // write.
        GestureDetector detector = Robolectric.buildService(GestureDetector.class).create().get();
        SettingsFrag settings = open();
        for (String key : PRO_KEYS) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        assertEquals(View.GONE, settings.findViewById(R.id.adView).getVisibility());

        View slider = tapSpeedView(settings);
        assertEquals(View.GONE, slider.findViewById(R.id.iconSeek).getVisibility());
        SeekBar bar = slider.findViewById(R.id.seekBarPrefSeekBar);
        // Progress 200 is the default 300 ms less MIN 100.
        assertEquals(200, bar.getProgress());
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        int stored = prefs.getInt("prefTapSpeed", 0);
        // A key step is the bar's default key increment, max / 20 = 900 / 20 = 45, so 300 becomes
        // 345 ms.
        assertEquals(300 + 45, stored);
        // The running service picks up the new tap speed as doubleTapTime.
        assertEquals(stored, detector.doubleTapTime);
        assertNull(settings.mInterstitialAd);
    }

    private void change(int times) {
        for (int i = 0; i < times; i++) {
            // Each commit flips the stored value, so every pass is a real change that notifies
            // listeners.
            prefs.edit().putBoolean("prefOffOnLock", !prefs.getBoolean("prefOffOnLock", false)).commit();
        }
        idle(100);
    }

    private int interstitialsShown() {
        // Each shown interstitial leaves one log entry under this tag, so the count of entries is
        // the count of ads shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /**
     * Five changes bring no ad. The sixth loads one and shows it. Changes seven to ten show
     * nothing, and the eleventh builds a new ad and shows the second.
     */
    @Test
    public void interstitialComesOnTheSixthChangeThenEveryFifth() {
        SettingsFrag settings = open();
        change(5);
        assertNull(settings.mInterstitialAd);
        change(1);
        InterstitialAd first = settings.mInterstitialAd;
        assertTrue(first.isLoaded());
        assertEquals(1, interstitialsShown());
        change(4);
        assertEquals(1, interstitialsShown());
        change(1);
        assertNotSame(first, settings.mInterstitialAd);
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void accessibilityModeOnOpensAccessibilitySettingsOffDoesNothing() {
        open();
        prefs.edit().putBoolean("prefAccessMode", true).commit();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        prefs.edit().putBoolean("prefAccessMode", false).commit();
        // Null shows that switching the mode off started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Method "3" asks for nothing. Method "1" opens the add-device-admin screen naming
     * DevAdminRec, but not once that admin is already active.
     */
    @Test
    public void methodOneAsksForDeviceAdminUnlessActive() {
        open();
        prefs.edit().putString("prefMethod", "3").commit();
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putString("prefMethod", "1").commit();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(policy()).setActiveAdmin(admin);
        prefs.edit().putString("prefMethod", "2").commit();
        // Going through "2" first makes "1" a real change, because committing an unchanged value
        // notifies no listener.
        prefs.edit().putString("prefMethod", "1").commit();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void setTime(int hour, int minute) {
        // The latest dialog is the pending time picker. Pressing its positive button delivers the
        // time, and the idle lets any dialog that follows appear.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /**
     * Turning quiet hours on stores prefQuietUpdate as false and opens the start picker. After the
     * start time the flag is still false. After the end time all four values are stored, the flag
     * is true and the summary ends with the window in zero-padded 24-hour form.
     */
    @Test
    public void quietHoursTakeStartThenEndAndShowTheWindow() {
        SettingsFrag settings = open();
        prefs.edit().putBoolean("prefQuiet", true).commit();
        // The default of true means that a false result can only come from a stored false.
        assertFalse(prefs.getBoolean("prefQuietUpdate", true));
        setTime(22, 0);
        assertFalse(prefs.getBoolean("prefQuietUpdate", true));
        setTime(7, 30);
        assertEquals(22, prefs.getInt("quiet_h_start", -1));
        assertEquals(0, prefs.getInt("quiet_m_start", -1));
        assertEquals(7, prefs.getInt("quiet_h_end", -1));
        assertEquals(30, prefs.getInt("quiet_m_end", -1));
        assertTrue(prefs.getBoolean("prefQuietUpdate", false));
        assertTrue(settings.findPreference("prefQuiet").getSummary().toString().endsWith("\n22:00 - 07:30"));
    }

    /**
     * Cancelling the first picker keeps prefQuiet on but stores no times, and prefQuietUpdate
     * stays false.
     */
    @Test
    public void dismissedQuietHoursPickerLeavesTheUpdateFlagOff() {
        open();
        prefs.edit().putBoolean("prefQuiet", true).commit();
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertFalse(prefs.getBoolean("prefQuietUpdate", true));
        assertTrue(prefs.getBoolean("prefQuiet", false));
        assertFalse(prefs.contains("quiet_h_start"));
    }

    private void click(SettingsFrag settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the click listener directly, with no view needed.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void shortcutEntryInstallsAShortcutToOff() {
        click(open(), "prefShortcut");
        // The last broadcast is taken, which is the one the click sent.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Off.class.getName(), target.getComponent().getClassName());
        assertEquals(app.getString(R.string.pref_off), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    /**
     * The active admin is removed before the uninstall screen opens, because Android will not
     * uninstall an app that is an active device admin.
     */
    @Test
    public void uninstallEntryRemovesDeviceAdminThenOpensUninstall() {
        shadowOf(policy()).setActiveAdmin(admin);
        click(open(), "u");
        assertFalse(policy().isAdminActive(admin));
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall screen is opened for the app's own package URI.
        assertEquals("package:com.talvovex.knockz", uninstall.getDataString());
    }
}
