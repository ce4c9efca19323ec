/*
 * Unity host activity that fans each lifecycle and result callback out to a shared static registry
 * of SocialPlugin objects keyed by service name. Construction rebuilds the registry through
 * initPlugins, which here registers only the SNS_INSTAGRAM plugin. The other name constants are
 * looked up by the static getters but are filled only if a subclass overrides initPlugins. Each
 * forwarding method calls the superclass first and then every non-null plugin. Any Throwable is
 * caught and logged per plugin, so one failure does not stop the rest. Plugin call order follows
 * HashMap iteration and is not fixed.
 */
package com.norvevan.bijunityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.norvevan.bijunityplugin.social.InstagramPlugin;
import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.prime31.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends UnityPlayerActivity {

	private static final String LOG_TAG = "bijunityplugin";

	public static final String SNS_GOOGLE_PLUS = "Google+";
	public static final String SNS_INSTAGRAM = "Instagram";
	public static final String SNS_GOOGLE_PLAY_GAME_SERVICES = "GooglePlayGameServices";
	public static final String SNS_TWITTER = "Twitter";
	/**
	 * Static, so shared by all instances; a newly constructed activity clears entries registered
	 * by a previous one.
	 */
	protected static final Map<String, SocialPlugin> PLUGINS = new HashMap<String, SocialPlugin>();

	/**
	 * Request code for the error dialog; its result comes back through onActivityResult, which
	 * passes it on to every plugin.
	 */
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public BaseActivity() {
		super();
		// initPlugins runs from the constructor, before subclass field initializers, so overrides
		// must not depend on subclass fields.
		initPlugins();
	}

	protected void initPlugins() {
		// Cleared first so only entries added by this call remain in the shared map.
		PLUGINS.clear();
		// Instagram
		PLUGINS.put(SNS_INSTAGRAM, InstagramPlugin.getInstance(this));
	}

	/**
	 * Returns null when nothing is registered under the key, or when the entry is of another type,
	 * since the ClassCastException is caught.
	 */
	public static GooglePlusPlugin getGooglePlusPlugin() {
		GooglePlusPlugin plugin = null;
		try {
			plugin = (GooglePlusPlugin) PLUGINS.get(BaseActivity.SNS_GOOGLE_PLUS);
		} catch (Exception e) {
			plugin = null;
		}
		return plugin;
	}

	public static InstagramPlugin getInstagramPlugin() {
		InstagramPlugin plugin = null;
		try {
			plugin = (InstagramPlugin) PLUGINS.get(BaseActivity.SNS_INSTAGRAM);
		} catch (Exception e) {
			plugin = null;
		}
		return plugin;
	}

	public static GooglePlayGameServicesPlugin getGooglePlayGameServicesPlugin() {
		GooglePlayGameServicesPlugin plugin = null;
		try {
			plugin = (GooglePlayGameServicesPlugin) PLUGINS.get(BaseActivity.SNS_GOOGLE_PLAY_GAME_SERVICES);
		} catch (Exception e) {
			plugin = null;
		}
		return plugin;
	}

	/**
	 * True only when Play services report SUCCESS. Otherwise it shows a resolution dialog if the
	 * error is user-recoverable, or just logs, and returns false either way.
	 */
	protected boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "BaseActivity.onCreate called!");
		// Superclass setup runs before any plugin sees onCreate.
		super.onCreate(savedInstanceState);
		// Holds the current key so the warning can name the plugin that failed.
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				// Null entries are skipped, e.g. when a plugin's getInstance returned null.
				if (p != null) {
					p.onCreate(savedInstanceState);
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onCreate: " + name + " is failed.", t);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "BaseActivity.onDestroy called!");
		// Same pattern as onCreate: superclass teardown runs first, then each plugin is told.
		super.onDestroy();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onDestroy();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onDestroy: " + name + " is failed.", t);
			}
		}
	}

	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "BaseActivity.onStart called!");
		super.onStart();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onStart();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onStart: " + name + " is failed.", t);
			}
		}
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "BaseActivity.onStop called!");
		super.onStop();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onStop();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onStop: " + name + " is failed.", t);
			}
		}
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "BaseActivity.onPause called!");
		super.onPause();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onPause();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onPause: " + name + " is failed.", t);
			}
		}
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "BaseActivity.onResume called!");
		super.onResume();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onResume();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onResume: " + name + " is failed.", t);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(LOG_TAG, "BaseActivity.onBackPressed called!");
		// Plugins hear the back press only after the superclass has handled it, so they cannot
		// stop it.
		super.onBackPressed();
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onBackPressed();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onBackPressed: " + name + " is failed.", t);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "BaseActivity.onActivityResult called!");
		// Every plugin receives every result, whatever the request code, so each must filter by
		// its own code.
		super.onActivityResult(requestCode, resultCode, data);
		String name = "";
		for (Map.Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
			try {
				name = e.getKey();
				SocialPlugin p = e.getValue();
				if (p != null) {
					p.onActivityResult(requestCode, resultCode, data);
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, "onActivityResult: " + name + " is failed.", t);
			}
		}
	}

}
