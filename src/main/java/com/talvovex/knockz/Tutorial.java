/*
 * A full-screen intro screen. All views start hidden or offset, and 500 ms after onCreate, start()
 * plays a chain of animations in which each step begins in the end action of the previous one. The
 * image fades in, bounces down, and springs back while growing; then the text slides and scales
 * in, and finally the button rises into view. Releasing the button shows the Eula until the "eula"
 * preference is true; after that it records "tut_3" and finishes. Helper methods open the
 * overlay-permission screen followed by the notification-listener settings, with onActivityResult
 * linking the two steps through request code 999.
 */
package com.talvovex.knockz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{

	Button btn2;

	ImageView mImageView = null;
	TextView text1 = null;
	TextView text2 = null;

	Context mContext;

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;
	private Bitmap mBitmap;

	final Handler handler = new Handler();

	/**
	 * The value 100 is only a placeholder; onCreate replaces it with 250 dp in pixels.
	 */
	int slideDistance = 100;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tut_1);

		myPreference = PreferenceManager.getDefaultSharedPreferences(Tutorial.this);
		editor = myPreference.edit();

		mImageView = findViewById(R.id.imageView2);
		mContext = this;

		text1 = findViewById(R.id.textView1);
		text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

		TextView text3 = findViewById(R.id.textView3);
		text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

		text2 = findViewById(R.id.textView2);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		// With a screen density of 2.0, slideDistance is 500 px. The text then starts 250 px to
		// the left, and the image starts 500 px above its place.
		slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
						getResources().getDisplayMetrics());

		text2.setAlpha(0);
		text2.setTranslationX(-slideDistance / 2);
		text2.setScaleX(0.75f);
		text2.setScaleY(0.75f);

		mImageView.setAlpha(0f);
		mImageView.setScaleX(0.7f);
		mImageView.setScaleY(0.7f);
		mImageView.setTranslationY(-slideDistance);

		btn2 = findViewById(R.id.button2);
		// The button starts 45 dp below its resting spot and fully transparent; the last animation
		// step brings it back.
		int buttonOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
				getResources().getDisplayMetrics());
		btn2.setTranslationY(buttonOffset);
		btn2.setAlpha(0);

		setButtonText();

		// Returning true consumes every touch event, so the action runs on ACTION_UP. ACTION_DOWN
		// darkens the background, and the up branch restores the main colour.
		btn2.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Until "eula" is true, each release opens the Eula. Once it is true, a
						// release records "tut_3" and closes the tutorial.
						if (!myPreference.getBoolean("eula", false)) {

							eula();

						}else{
							editor.putBoolean("tut_3", true).commit();
							finish();
						}

						btn2.setBackgroundColor(getResources().getColor(R.color.colMain));

					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

						btn2.setBackgroundColor(getResources().getColor(R.color.colMain_1));
					}
					return true;
				}
			});

		// Start the intro animation after a short delay
		final Runnable startIntro = new Runnable() {
			public void run() {
				start();
			}
		};
		// Delaying by 500 ms lets the screen appear before the animation chain starts.
		handler.postDelayed(startIntro, 500);
	}

    public void onResume() {
		super.onResume(); // Always call the superclass method first
		Log.i("onResume", "onResume");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		setButtonText();
	}

	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void startNotify(){

		if(SDK_NUMBER >= Build.VERSION_CODES.M){

			if(!Settings.canDrawOverlays(this)){
				startOverlayAccess();
			}else{
				startNotificationListener();
			}
		}else
			startNotificationListener();
	}

	public void setButtonText(){
		btn2.setText(myPreference.getBoolean("eula", false) ? R.string.tut_next : R.string.eula_title);
	}

	public void startOverlayAccess(){

		try {

			Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			startActivityForResult(overlayIntent, 999);
		}catch (Exception e){
			startNotificationListener();
		}
	}

	public void startNotificationListener(){
		Intent keybIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		try {
			startActivityForResult(keybIntent, 2000);
		}catch(Exception e){
			Toast.makeText(this, "Could not open!\nPlease activate quickReply notification listener in phone settings!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Returning from the overlay screen always moves on to the listener settings, whether or
		// not the permission was granted.
		if(requestCode == 999) {
			startNotificationListener();

		}
		setButtonText();
	}



	public void eula(){

		Eula eula = new Eula(Tutorial.this);
		eula.show();

	}

	/**
	 * The steps run as a 250 ms fade, a 2050 ms bounce, a 300 ms delay plus 350 ms grow, a 300 ms
	 * delay plus 650 ms text slide, a 150 ms delay plus 450 ms text scale, and a 1400 ms delay
	 * plus 400 ms button rise. That totals 6300 ms, so the button is fully shown about 6.8 s after
	 * onCreate.
	 */
	public void start(){

		if ((mImageView != null) && (text2 != null)) {

			mImageView.animate().alpha(1.0f).setDuration(250).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {

					// The bounce moves the image from slideDistance above its place to one sixth
					// of slideDistance below it; with 500 px that is about 83 px below.
					mImageView.animate().translationY(slideDistance/6).setDuration(2050).setInterpolator(new BounceInterpolator()).withEndAction(new Runnable() {
						@Override
						public void run() {

							mImageView.animate().setStartDelay(300)
									.translationY(0f)
									.scaleX(1.1f)
									.scaleY(1.1f)
									.setDuration(350).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
								@Override
								public void run() {
									text2.animate().setStartDelay(300).alpha(1f).translationX(0f).setDuration(650).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
										@Override
										public void run() {
											text2.animate().setStartDelay(150).scaleX(1.0f).scaleY(1.0f).setDuration(450).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
												@Override
												public void run() {
													btn2.setVisibility(View.VISIBLE);
													btn2.animate().setStartDelay(1400).alpha(1f).translationY(0f).setDuration(400);
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		}
	}

	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
		Log.i("onSharedPref", ""+key);
		// Only changes to "eula" refresh the button text; every change key is logged.
		if(key.equals("eula")){
			setButtonText();
		}


	}
}
