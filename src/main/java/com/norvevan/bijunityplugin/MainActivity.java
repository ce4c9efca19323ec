/*
 * Unity host activity built on BaseActivity that adds two social plugins to the inherited plugin
 * map. It also sets up push messaging when created: if the Play Services check passes and no
 * registration ID is stored, it registers on a background thread and stores the ID. GCMUtil is
 * told whether the app is in the foreground: true in onCreate and onResume, false in onPause and
 * onDestroy. Key, touch and generic-motion input is dropped while BIJUnity reports input disabled,
 * key events are also passed to WebViewPlugin, and permission results go to BIJUnity.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import net.gree.unitywebview.WebViewPlugin;

public class MainActivity extends BaseActivity {

	private final static String LOG_TAG = "bijunityplugin";
	private final static boolean LOG = true;
	private final static boolean DEBUG = true;

	//--------------------------------------------------------------------------------------------------------------------

	private static void log(String message, Object... args) {
		if (MainActivity.LOG) {
			try {
				String text = String.format(message, args);
				Log.i(MainActivity.LOG_TAG, text);
			} catch (Throwable _xx) {} // swallow
		}
	}

	private static void dbg(String message, Object... args) {
		if (MainActivity.DEBUG) {
			try {
				String text = String.format(message, args);
				Log.d(MainActivity.LOG_TAG, text);
			} catch (Throwable _xx) {} // swallow
		}
	}

	//--------------------------------------------------------------------------------------------------------------------

	private Context context;
	/**
	 * Set in onCreate only when the Play Services check passes; the background registration task
	 * can also assign both.
	 */
	private GoogleCloudMessaging gcm;
	private String regid;

	//--------------------------------------------------------------------------------------------------------------------

	@Override
	protected void initPlugins() {
		// The base class's plugins are registered first; these two puts then add or replace
		// entries under their keys.
		super.initPlugins();
		PLUGINS.put(SNS_GOOGLE_PLAY_GAME_SERVICES, GooglePlayGameServicesPlugin.getInstance(this));
		PLUGINS.put(SNS_GOOGLE_PLUS, GooglePlusPlugin.getInstance(this));
	}

	//--------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate( Bundle savedInstance ) {
        dbg("MainActivity.onCreate called!");
	    //--------------------------------
		UnityPlayer.currentActivity = this;
		super.onCreate(savedInstance);
		//--------------------------------
		GCMUtil.setAppRunning(this, true);
		context = getApplicationContext();

		// show info on GooglePlayServices
		dumpGooglePlayServicesVersion(context);

		// Check device for Play Services APK
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = GCMUtil.getRegistrationId(context);

			// regid must be non-null here; an empty string means no stored ID and triggers a
			// network registration.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			log("No valid Google Play Services APK found.");
		}
	}

	private void dumpGooglePlayServicesVersion( Context context )
	{
		// The placeholders remain if the lookup throws for any reason, including a null metaData
		// bundle.
		String version = "--", versionCode = "--";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Logs the library version compiled into the app next to the version declared in the
			// app manifest meta-data.
			versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE+"";
			version = ai.metaData.getInt("com.google.android.gms.version")+"";
		} catch (Throwable xx) {
		}
		log("GooglePlayServices: version_code="+versionCode+"   version="+version);
	}
	
	private void registerInBackground() {
		// gcm.register makes a blocking network call, so it runs in doInBackground off the UI
		// thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground( Void... params ) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance( context );
					}
					String	senderId =  GCMUtil.getSenderId(context);
					// Only on success is the ID logged, sent on and stored; an IOException skips
					// storing, so the stored ID stays empty and the next onCreate registers again.
					regid = gcm.register(senderId);
					msg = "Device registered, registration ID=" + regid;

					// log the result
					log(msg);

					// Publish the push-notifications ID at your server side so that
					// the server can later send push-notifications to this device.
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					GCMUtil.storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				// Passed to onPostExecute, which ignores it.
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		// Your implementation here.
	}

	@Override
	protected void onDestroy() {
		dbg("MainActivity.onDestroy called!");
		// The app is marked not running before the base class tears down.
		GCMUtil.setAppRunning( this, false );
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		dbg("MainActivity.onStart called!");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		dbg("MainActivity.onStop called!");
		super.onStop();
	}

	@Override
	public void onPause() {
		dbg("MainActivity.onPause called!");
		// Cleared before super.onPause, while onResume sets it only after super.onResume.
		GCMUtil.setAppRunning(this, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		dbg("MainActivity.onResume called!");
		super.onResume();
		GCMUtil.setAppRunning(this, true);
	}
 
	@Override
	public void onBackPressed() {
		dbg("MainActivity.onBackPressed called!");
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		dbg("MainActivity.onActivityResult called!");
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// super runs first and its result is returned unchanged; WebViewPlugin then gets every key
		// event whether or not it was handled, and its return value is ignored.
		boolean handled = super.dispatchKeyEvent(event);
		dbg("MainActivity.dispatchKeyEvent : "+event.getKeyCode()+" = "+handled);
		WebViewPlugin.dispatchKeyEvent(event.getKeyCode(), event);
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While input is disabled the event is reported unhandled and super is never called, so
		// the base class does not see it; the three handlers below follow the same rule.
		if (!BIJUnity.isInputEnabled()) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!BIJUnity.isInputEnabled()) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!BIJUnity.isInputEnabled()) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent) {
		if (!BIJUnity.isInputEnabled()) {
			return false;
		}
		return super.onGenericMotionEvent(motionEvent);
	}
	
	//--------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// super is not called; all permission results go only to BIJUnity.
		BIJUnity.handleRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	//--------------------------------------------------------------------------------------------------------------------
}
