/*
 * Preference screen for the app's settings. onCreate loads the settings XML and fills list
 * summaries. When isAnim reports that the pro package is not signed like this one, it locks the
 * pro-only entries and shows a banner ad. While resumed, the activity listens to shared-preference
 * changes. onSharedPreferenceChanged counts changes toward an interstitial ad through the "mAds"
 * counter and reacts to specific keys by opening system settings, requesting device admin, or
 * chaining two time pickers for quiet hours. updateQuiet turns the stored quiet-hours window into
 * the summary text, both on resume and after the pickers finish.
 */
package com.talvovex.knockz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.List;

public class SettingsFrag extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	String mPackageName = SettingsFrag.class.getPackage().getName();

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	Preference mPrefSensi;

	boolean isXposed = false;

	boolean mIsBound = false;
	private Context mContext;

	int RESULT_CANCELED;
	int RESULT_OK;

	NotificationManager notificationManager;

	private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;

	/**
	 * ANIMATION is this app's package name and AUTOSTART is that name plus ".pro". isAnim compares
	 * the signatures of these two packages, the uninstall entry removes ANIMATION, and the store
	 * dialog links to AUTOSTART.
	 */
	public static final String ANIMATION = HomeActivity.class.getPackage().getName();
	public static final String AUTOSTART = ANIMATION+".pro";

	InterstitialAd mInterstitialAd;

	private int mHour;
	private int mMinute;

	private int mDay;
	private int mMonth;
	private int mYear;

    private AdView mAdView;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.preferences_layout);

		mContext = this;

		myPreference = PreferenceManager.getDefaultSharedPreferences(SettingsFrag.this);
		editor = myPreference.edit();

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Below API 21 the action bar gets its background colour here.
		if(SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP){
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col2)));
		}

		// Only top-level entries are walked here; initSummary recurses into categories, so nested
		// list preferences also start out showing their current entry.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference preference = getPreferenceScreen().getPreference(i);
			initSummary(preference);
		}

		// On API 21 and up, if hasUsage finds no usage records while "prefRunning" is set,
		// "prefLock" is forced off and its summary is replaced. commit writes the change
		// synchronously, before the screen is used.
		if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
			if (!hasUsage()) {
				if (myPreference.getBoolean("prefRunning", false)) {
					findPreference("prefLock").setSummary(R.string.pref_feature);
					editor.putBoolean("prefLock", false);
					editor.commit();
				}
			}
		}

		ListView lv = getListView();
		if(lv != null) {
			lv.setDivider(getResources().getDrawable(R.drawable.divider_pref));
		}

		// Non-pro installs get the pro-only entries disabled and marked with the pro icon.
		if(!isAnim())
			disableP();

		Preference button = getPreferenceManager().findPreference("prefShortcut");
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@SuppressWarnings("deprecation")
				public boolean onPreferenceClick(Preference arg0) {

					addShortcutIcon();

					return true;
				}
			});
		}

        // The banner is used only when isAnim is false; otherwise it is disabled and GONE, so it
        // takes no layout space.
        mAdView = findViewById(R.id.adView);
		if (!isAnim()) {
			mAdView.setEnabled(true);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("E6FD7A84B228D1BEF6513DADC5A40E0B")
					.build();
			mAdView.loadAd(adRequest);
			// The banner stays fully transparent while the request runs, and onAdLoaded fades it
			// in over 750 ms.
			mAdView.setAlpha(0f);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					mAdView.animate().alpha(1f).setDuration(750);
				}
			});

		}else{
			mAdView.setEnabled(false);
			mAdView.setVisibility(View.GONE);
		}

		// This replaces whatever summary initSummary put on "prefMethod" with a fixed description.
		findPreference("prefMethod").setSummary(R.string.pref_method_sum);

		// The device admin is removed first because Android refuses to uninstall a package whose
		// device admin is still active. Only then is the system uninstall screen opened for this
		// package.
		Preference uninstall = getPreferenceManager().findPreference("u");
		if (uninstall != null) {
			uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					ComponentName mDeviceAdmin = new ComponentName(mContext,
							DevAdminRec.class);
					DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
					mDPM.removeActiveAdmin(mDeviceAdmin);

					Uri packageUri = Uri.parse("package:" + ANIMATION);
					Intent uninstallIntent =
							new Intent(Intent.ACTION_DELETE, packageUri);
					startActivity(uninstallIntent);

					return true;
				}
			});
		}

	}

	@TargetApi(Build.VERSION_CODES.FROYO)
    private void adminOff(){
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager)this.getSystemService(DEVICE_POLICY_SERVICE);
		mDPM.removeActiveAdmin(mDeviceAdmin);
	}

	/**
	 * The "mAds" counter lives in shared preferences. When the stored value reads 5, an
	 * interstitial is requested and shown as soon as it loads; the counter then resets, and the
	 * stored value becomes 1. Traced from a fresh 0: the reads are 0 to 5, so the first ad comes
	 * on the sixth call. After that the reads are 1 to 5, giving one ad every fifth call. Pro
	 * installs skip all of this.
	 */
	public void showAd(){
		if (!isAnim()) {

			int mAdCount = myPreference.getInt("mAds", 0);

			if(mAdCount == 5) {
				mInterstitialAd = new InterstitialAd(this);
				mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("E6FD7A84B228D1BEF6513DADC5A40E0B")
						.build();
				mInterstitialAd.loadAd(adRequest);

				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (mInterstitialAd.isLoaded()) {
							mInterstitialAd.show();
						}
					}
				});
			}

			if(mAdCount == 5)
				mAdCount = 0;

			// This write itself fires onSharedPreferenceChanged with key "mAds", which is why that
			// listener skips showAd for this key.
			editor.putInt("mAds", mAdCount + 1);
			editor.commit();
		}
	}

	/**
	 * Returns null when the package is not found; the exception is only printed.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(ANIMATION,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Opens the store listing for AUTOSTART through the market: scheme. If no app handles that
	 * scheme, it falls back to the web address of the same listing.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AUTOSTART)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AUTOSTART)));
			}
			dialog.dismiss();
		}

	}
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	}

	/**
	 * A non-cancelable dialog: the positive button leads to the store listing, and the negative
	 * button, labelled OK, only dismisses.
	 */
	public void showDlg(){

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.d_info));
		dialog.setMessage(getString(R.string.pro));
		dialog.setPositiveButton(getString(R.string.pref_info_pro), new OkOnClickListener());
		dialog.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Opens the notification-listener settings with request code 200. onActivityResult does
	 * nothing with that code beyond calling super.
	 */
	final class KeybOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent keybIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivityForResult(keybIntent, 200);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onPause, so preference callbacks, and
		// with them ads and dialogs, only arrive while this screen is in the foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateQuiet();

		// The pro check runs again on every resume, not just in onCreate.
		if(!isAnim())
			disableP();

		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	/**
	 * True only when checkSignatures reports a match. Any other result, including a missing pro
	 * package, yields false. The boxed Boolean is auto-unboxed wherever it is negated.
	 */
	public Boolean isAnim() {
		PackageManager pm = getPackageManager();
		return (pm.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH);
	}

	@SuppressWarnings("deprecation")
	private void addShortcutIcon(){
		Intent shortcutIntent = new Intent(this, Off.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.pref_off));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.ic_launcher));

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
	}

	/**
	 * Every key listed here is disabled, and all except "prefTapSpeed" get the pro icon.
	 * "prefTapSpeed" is instead switched to its locked state through the custom SeekBarPreference.
	 */
	public void disableP(){

		// Disable pro features

		findPreference("prefQuiet").setEnabled(false);
		findPreference("prefQuiet").setIcon(R.drawable.pro_item_bl);


		findPreference("prefTripleLock").setEnabled(false);
		findPreference("prefTripleLock").setIcon(R.drawable.pro_item_bl);
		findPreference("prefKeyboard").setEnabled(false);
		findPreference("prefKeyboard").setIcon(R.drawable.pro_item_bl);

		findPreference("prefTimeout").setEnabled(false);
		findPreference("prefTimeout").setIcon(R.drawable.pro_item_bl);


		SeekBarPreference tapSpeedPref = (SeekBarPreference)findPreference("prefTapSpeed");
		if (findPreference("prefTapSpeed") != null){
			tapSpeedPref.setLocked();
		}
		findPreference("prefTapSpeed").setEnabled(false);
	}

	/**
	 * Switches every top-level entry off; enableSD below switches them all back on.
	 */
	public void disableSD(){

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference preference = getPreferenceScreen().getPreference(i);
			preference.setEnabled(false);
		}
	}
	public void enableSD(){

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference preference = getPreferenceScreen().getPreference(i);
			preference.setEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	public boolean hasUsage() {
		// Init variables
		boolean adequateStats = false;
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		Calendar endCal   = Calendar.getInstance();

		UsageStatsManager mUsageStatsManager = (UsageStatsManager)this.getSystemService(Context.USAGE_STATS_SERVICE);
		if (mUsageStatsManager != null) {
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  calendar.getTimeInMillis(), endCal.getTimeInMillis());
			if (stats != null&& stats.size()>0) {
				adequateStats = true;
			}

		}

		// Check for adequate stats
		return adequateStats;
	}

	/**
	 * Reports whether the given package is installed: a successful lookup returns true, and
	 * NameNotFoundException returns false.
	 */
	public boolean isPackageInstalled(String packageName) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @SuppressWarnings("deprecation")
	private void initSummary(Preference p) {
    	if (p instanceof PreferenceCategory) {
    		PreferenceCategory pCat = (PreferenceCategory) p;
    		for (int i = 0; i < pCat.getPreferenceCount(); ++i) {
    			initSummary(pCat.getPreference(i));
    		}
    	} else {
    		updatePrefSummary(p);
    	}
    }

    @SuppressWarnings("deprecation")
	private void updatePrefSummary(Preference p) {
    	if (p instanceof ListPreference) {
    		ListPreference listPref = (ListPreference) p;
    		p.setSummary(listPref.getEntry());
    	}
    }

	/**
	 * With quiet hours on, a second summary line shows the stored window as zero-padded HH:MM, so
	 * start 22:0 and end 7:30 display as "22:00 - 07:30". Keys that were never saved default to 0,
	 * giving "00:00 - 00:00".
	 */
	public void updateQuiet(){
		boolean isQuiet = myPreference.getBoolean("prefQuiet", false);

		if(isQuiet) {

			int quiet_h_start = myPreference.getInt("quiet_h_start", 0);
			int quiet_m_start = myPreference.getInt("quiet_m_start", 0);
			int quiet_h_end = myPreference.getInt("quiet_h_end", 0);
			int quiet_m_end = myPreference.getInt("quiet_m_end", 0);

			findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum) + "\n" +
					String.format("%02d", quiet_h_start) + ":" + String.format("%02d", quiet_m_start) + " - " +
					String.format("%02d", quiet_h_end) + ":" + String.format("%02d", quiet_m_end));
		}else
			findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum));
	}

    public boolean hasAdmin(){
    	ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager)this.getSystemService(DEVICE_POLICY_SERVICE);
		if(!mDPM.isAdminActive(mDeviceAdmin)) { //If not enabled
			Log.i("hasAdmin", "false");
			return false;
		} else { //If enabled
			Log.i("hasAdmin", "true");
			return true;
		}
    }

    /**
     * Opens the system prompt to activate this app's device-admin receiver, with request code 100.
     * onActivityResult does not inspect the outcome, and hasAdmin is re-queried whenever it is
     * needed.
     */
    private void adminOn(){
    	ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		startActivityForResult(intent, 100);
		Log.i("screenOff", "screenOff");
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

		// Every preference change except the counter's own write advances the ad counter.
		if (!key.equals("mAds"))
			showAd();

		// Accessibility settings are opened only when the switch turns on; turning it off does
		// nothing here.
		if(key.equals("prefAccessMode")) {
			if(myPreference.getBoolean("prefAccessMode", false)) {
				Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
				startActivityForResult(intent, 74852);
			}

		} else if(key.equals("prefMethod")) {

			// When "prefMethod" is "1", which is also the value assumed if it was never set,
			// device admin is requested unless it is already active.
			if(myPreference.getString("prefMethod", "1").equals("1")){

				if(!hasAdmin()){
      		    adminOn();
				}
			}

		} else if(key.equals("prefQuiet")) {
			// Turning quiet hours on first sets "prefQuietUpdate" to false, then opens the
			// start-time picker preset to the stored start. Its callback saves the start and opens
			// the end picker preset to the stored end. Only when the end is set does
			// "prefQuietUpdate" return to true and the summary refresh. If either picker is
			// dismissed, the flag stays false while "prefQuiet" stays true.
			if(myPreference.getBoolean("prefQuiet", false)) {
				editor.putBoolean("prefQuietUpdate", false);
				editor.commit();

				mHour = myPreference.getInt("quiet_h_start",0);
				mMinute = myPreference.getInt("quiet_m_start",0);
				TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						editor.putInt("quiet_h_start", hourOfDay);
						editor.putInt("quiet_m_start", minute);
						editor.commit();

						// Get saved end time
						mHour = myPreference.getInt("quiet_h_end",0);
						mMinute = myPreference.getInt("quiet_m_end",0);

						TimePickerDialog tpde = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								editor.putInt("quiet_h_end", hourOfDay);
								editor.putInt("quiet_m_end", minute);
								editor.putBoolean("prefQuietUpdate", true);
								editor.commit();
								updateQuiet();
							}
						}, mHour, mMinute, false);
						tpde.setTitle(getString(R.string.pref_quiet_end));
						tpde.show();

					}
				}, mHour, mMinute, false);
				tpd.setTitle(getString(R.string.pref_quiet_start));
				tpd.show();

			}else
				updateQuiet();
		}
		// For keys that have no preference on this screen, such as "mAds", findPreference gives
		// null; the instanceof test then fails and nothing happens.
		updatePrefSummary(findPreference(key));
	}
}
