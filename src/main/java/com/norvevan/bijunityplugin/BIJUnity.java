/*
 * Java side of a Unity plugin: one lazily created instance, tied to the current Activity, answers
 * calls from Unity for device details, clipboard and orientation queries, vibration, local
 * notifications, app launching and sharing intents, advertising ID lookup, saving images to the
 * photo album and runtime permissions. setup installs this object as the uncaught exception
 * handler and passes the Unity game object name to native code. Many instance methods return null,
 * an empty string or false while no Activity is set. UI-thread work goes through
 * BlockingOnUIRunnable, whose listener writes a volatile field that the caller reads after
 * startOnUiAndWait returns. Asynchronous results go back to Unity through
 * UnityPlayer.UnitySendMessage. Local notification schedules are mirrored in AlarmDatabase, so a
 * cancelled alarm can be skipped when it fires.
 */
package com.norvevan.bijunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

/**
 * Once setup has run, this class is also the process-wide default uncaught exception handler and
 * chains to the handler it replaced.
 */
public class BIJUnity implements Thread.UncaughtExceptionHandler {

	private static final String LOG_TAG = "bijunityplugin";

	/**
	 * Compile-time switches for log_d, log_i and log_e. With LOG_D and LOG_I false those two
	 * helpers emit nothing, while the direct Log.i calls elsewhere still log.
	 */
	private static final boolean LOG_D = false;
	private static final boolean LOG_I = false;
	private static final boolean LOG_E = true;
	
	private static final String NATIVE_LIB = "BIJUnityPlugin";

	static {
		// Loads the native library when the class is first initialised; nativeSetup depends on it.
		// A load failure is caught and logged, so class initialisation itself does not fail.
		try {
			System.loadLibrary(NATIVE_LIB);
			log_e("PLUGIN PLUGIN PLUGIN ################################### BIJUnityPlugin ################################### PLUGIN PLUGIN PLUGIN");
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Could not load native library !!!!!!! ::: " + NATIVE_LIB, e);
		}
	}

	/**
	 * Created by getInstance, which keeps the Activity from the first call until setActivity
	 * replaces it.
	 */
	private static BIJUnity mInstance = null;
	
	private BIJUnity() {
		Log.i(LOG_TAG, "default ctor");
	}

	private BIJUnity(Activity activity) {
		Log.i(LOG_TAG, "ctor currentActivity=" + (activity == null ? "(null)" : activity.toString()));
		mActivity = activity;
	}

	
	/**
	 * Formats only when the switch is on, and swallows any Throwable from formatting or logging so
	 * a bad format string never throws into the caller.
	 */
	private static void log_d(String format, Object... args) {
		if (LOG_D) {
			try {
				Log.i(LOG_TAG, String.format(format, args));
			} catch (Throwable th) {
				// nop
			}
		}
	}

	private static void log_i(String format, Object... args) {
		if (LOG_I) {
			try {
				Log.i(LOG_TAG, String.format(format, args));
			} catch (Throwable th) {
				// nop
			}
		}
	}

	private static void log_e(String format, Object... args) {
		if (LOG_E) {
			try {
				Log.e(LOG_TAG, String.format(format, args));
			} catch (Throwable th) {
				// nop
			}
		}
	}

	
	/**
	 * Synchronized so that concurrent first calls create only one instance. The activity argument
	 * is used only when the instance is created; later calls ignore it, so switching to another
	 * Activity needs setActivity.
	 */
	public static synchronized BIJUnity getInstance(Activity activity) {

		Log.i(LOG_TAG, "getInstance currentActivity=" + (activity == null ? "(null)" : activity.toString()));

		if (mInstance == null) {
			mInstance = new BIJUnity(activity);
		}
		return mInstance;
	}

	/**
	 * Replaces the Activity for later calls. System service handles already cached in mTM, mVS and
	 * mWM are kept and not fetched again.
	 */
	public void setActivity( Activity activity ){
		Log.i(LOG_TAG, "setActivity currentActivity=" + (activity == null ? "(null)" : activity.toString()));
		mActivity = activity;
	}
	
	/**
	 * Treats null, and any object whose toString is the empty string, as empty; for example, an
	 * empty StringBuilder counts as empty.
	 */
	public static boolean isEmpty(Object object) {
		if (object == null) return true;
		if ("".equals(object.toString())) return true;
		return false;
	}
	
	public static String toSS(Object object) {
		return object == null ? "" : object.toString();
	}



	/**
	 * Activity used for system services, UI-thread tasks and starting intents. It is public and
	 * reassigned by setActivity. The three handles below are fetched from it on first use and then
	 * cached.
	 */
	public Activity mActivity = null;
	private TelephonyManager mTM = null;
	private Vibrator mVS = null;
	private WifiManager mWM = null;

	/**
	 * Returns true in every case that does not throw; failures inside the Unity bridge are
	 * ignored.
	 */
	public boolean setup(String gameObjectName, String gameNotificationCallback) {

		Log.i(LOG_TAG, "setup gameObject=" + gameObjectName + "  callback=" + gameNotificationCallback);
		
		// Installs this object as the process-wide default handler. It logs each uncaught
		// exception and passes it on to the handler it replaces.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// Records the previous handler only when it is not already this object, so a second
			// setup call cannot make the handler chain to itself and recurse.
			mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		// A null name becomes the empty string before it reaches native code.
		if (isEmpty(gameObjectName)) gameObjectName = "";

		nativeSetup(gameObjectName);
		
		// Sends an empty message to the named callback so Unity learns that setup ran; exceptions
		// from the bridge are dropped.
		try {
			UnityPlayer.UnitySendMessage(gameObjectName, gameNotificationCallback, "");
		} catch (Exception e) {
			// nop
		}

		return true;
	}
	
	/**
	 * Set by throwRuntimeException. While it is true, uncaughtException rethrows the exception
	 * wrapped in a RuntimeException instead of chaining to the previous handler.
	 */
	public static boolean dummyCrash;
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		Log.e(LOG_TAG, "!!!!! uncaughtException !!!!! " + thread.getName() + " @ " + thread.getId(), ex);
		
		if (dummyCrash) {
			throw new RuntimeException(ex); 
		}
		// With no previous handler recorded, the exception is only logged here.
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, ex);
		}
		
	}

	/**
	 * Language of the JVM default locale, such as "ja"; getCountryCode below gives the region,
	 * such as "JP", and either can be empty.
	 */
	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Gives the ISO country code of the registered mobile network, not of the locale, so it
	 * follows the SIM's network. Returns null when no Activity is set.
	 */
	public String getMobileCountryCode() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getNetworkCountryIso();
	}

	/**
	 * Free space is available blocks times block size; for example, 1000 blocks of 4096 bytes give
	 * 4,096,000. A NoSuchMethodError from the long getters makes it use the int getters. If both
	 * are missing, the block count becomes zero and so does the result. An invalid path makes
	 * StatFs throw, and the method returns 0 after logging.
	 */
	@SuppressWarnings("deprecation")
	public double getFreeDiskSpace(String path) {

		long freeSpace = 0;

		try {
			
			StatFs stat = new StatFs(path);

			long blockSize = 0;
			long blockAvailableCount;
			
			try {
				blockAvailableCount = stat.getAvailableBlocksLong();
				blockSize = stat.getBlockSizeLong();
			} catch (NoSuchMethodError noLongGetters) {
				try {
					blockAvailableCount = stat.getAvailableBlocks();
					blockSize = stat.getBlockSize();
				} catch (NoSuchMethodError noIntGetters) {
					blockAvailableCount = 0;
				}
			}
			
			freeSpace = blockAvailableCount * (blockSize);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Unknown disk free space.", e);
			return 0;
		}

		return freeSpace;
	}

	//
	// ClipBoard Operation
	//
	public volatile String mClipboardText = "";

	/**
	 * Passes a timeout of 0 to the two-argument form; how 0 is treated is decided by
	 * BlockingOnUIRunnable.startOnUiAndWait.
	 */
	public void setClipboardText(String text) {
		setClipboardText(text, 0);
	}

	/**
	 * Runs on the UI thread and waits up to the timeout. Null or empty text is stored as an empty
	 * clip, the same string serves as both the clip label and its content, and any failure inside
	 * the UI task is swallowed.
	 */
	public void setClipboardText(final String text, long responseTimeout_ms) {
	    
	    if (mActivity == null) {return;}
	    
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity currentActivity) {
				
				Log.i(LOG_TAG, "setClipboardText");

				try {
					String buf = "";
					if (! isEmpty(text)) {
						buf = text;
					}
					
					Log.i(LOG_TAG, "setClipboardText 1: " + buf);
					
					ClipboardManager cb = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData c = ClipData.newPlainText(buf, buf);

					Log.i(LOG_TAG, "setClipboardText 2: " + c);
					cb.setPrimaryClip(c);
				} catch (Exception e) {
					// nop
				}
			}
		});
		
		mClipboardText = "";
		runnable.startOnUiAndWait(responseTimeout_ms);
	}

	public String getClipboardText() {
		return getClipboardText(0);
	}

	/**
	 * The UI task copies the text of the first item of the primary clip into the volatile
	 * mClipboardText, and this thread returns that field after the wait. The field is cleared
	 * first, so no clip or any exception leaves an empty string. A non-text item has null text,
	 * which makes the StringBuilder constructor throw and also ends as empty.
	 */
	public String getClipboardText(long responseTimeout_ms) {

	    if (mActivity == null) {return "";}
	    
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity currentActivity) {
				
				try {
					ClipboardManager cb = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cb.hasPrimaryClip()) {
						ClipData.Item item = cb.getPrimaryClip().getItemAt(0);
						StringBuilder sb = new StringBuilder(item.getText());
						Log.i(LOG_TAG, "Clipboard data: " + sb.toString());
						mClipboardText = sb.toString();
					} else {
						Log.i(LOG_TAG, "No clipboard data");
					}
					
				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not get a text from the clipboard.", e);
					mClipboardText = "";
				}
			}
		});
		
		mClipboardText = "";
		runnable.startOnUiAndWait(responseTimeout_ms); 

		return mClipboardText;
	}


	//
	// ScreenOrientation Operation
	//
	private volatile boolean mScreenOrientationLocked = false;

	public boolean isAvailableRotation() {
		return isAvailableRotation(0);
	}
	
	/**
	 * Asks OrientationUtils on the UI thread whether the orientation is locked and returns the
	 * negation, so true means the screen may rotate. The flag is reset to false before the wait
	 * and on error, so a failure reports rotation as available.
	 */
	public boolean isAvailableRotation(long responseTimeout_ms) {

	    if (mActivity == null) {return false;}
	    
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity currentActivity) {
				
				try {
					mScreenOrientationLocked = OrientationUtils.isLockedOrientaton(currentActivity);
					Log.i(LOG_TAG, "isAvailableRotation = " + mScreenOrientationLocked);

				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not get a screen orientation.", e);
					mScreenOrientationLocked = false;
				}
			}
		});
		
		mScreenOrientationLocked = false;
		runnable.startOnUiAndWait(responseTimeout_ms);

		return ! mScreenOrientationLocked;
	}

	//
	// UniqueID Operation (require ::: android.permission.READ_PHONE_STATE)
	//	-- getDeviceId
	// otherUniqueID Operation (require ::: android.permission.ACCESS_WIFI_STATE)
	//  -- getMacAddress
	//
	public String getIMEI() {
		// No identifier is read; the result is always an empty string, as it is for getSIMSerial.
		return "";
	}
	
	public String getSIMSerial() {
		return "";
	}

	/**
	 * Returns null when no Activity is set or READ_PHONE_STATE is not granted. The
	 * TelephonyManager is cached before the permission check, so it is fetched even when the call
	 * returns null.
	 */
	public String getDeviceId() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		if (!this.checkReadPhoneStatePermission()) {
			return null;
		}
		return mTM.getDeviceId();
	}

	private static final String OID_HASH = "emPi|.OPQJb4f";
	/**
	 * The ID is the MD5 hex of the lowercased text formed by the Wi-Fi MAC address followed by
	 * OID_HASH. A null MAC is appended as the text "null", and any exception returns an empty
	 * string.
	 */
	public String getOriginalUniqueId() {
		if (mActivity == null) {
			return null;
		}
		if (mWM == null) {
			mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		}
		
		String ret = "";
		try {
			String macId = mWM.getConnectionInfo().getMacAddress();
			StringBuffer sb = new StringBuffer();
			sb.append(macId);
			sb.append(OID_HASH);

			ret = md5(sb.toString().toLowerCase());
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Could not get the original identifier.", e);
		}
		return ret;
	}
	
	/**
	 * Hashes the bytes of s in the platform default charset and writes two lowercase hex digits
	 * per byte. A byte of 0x0A becomes "a" from toHexString and is padded to "0a", so success
	 * always gives 32 characters. Any exception, including a null s, returns an empty string.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID through the Activity's content resolver; returns null when
	 * no Activity is set.
	 */
	public String getAndroidID() {
		if (mActivity == null) {
			return null;
		}
		else {
			return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}
	
	/**
	 * Returns null when no Activity is set, and an empty string when the Wi-Fi info gives no
	 * address or the lookup throws.
	 */
	public String getMacAddress() {
		if (mActivity == null) {
			return null;
		}
		if (mWM == null) {
			mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		}

		String macId = null;
		try {
			macId = mWM.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not get the MAC-ADDRESS.", e);
		}

		return macId == null ? "" : macId;
	}
	
	//
	// VibratorService
	//
	public void vibrate(long milliSeconds) {
		if (mActivity == null) {
			return;
		}
		if (mVS == null) {
			mVS = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Stops any running vibration first, so the new duration replaces it instead of
		// overlapping it.
		mVS.cancel();
		mVS.vibrate(milliSeconds);
	}

	//
	// Crash test
	//
	public void throwRuntimeException() throws Exception {

		Log.i(LOG_TAG, "throwRuntimeException");
		
		// Marks the crash as deliberate and clears the default handler so the exception is not
		// chained through this object. It then posts a throw to the UI thread and also throws to
		// the caller. Throws a NullPointerException instead when no Activity is set.
		dummyCrash = true;
		Thread.setDefaultUncaughtExceptionHandler(null);
		
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				

				Log.i(LOG_TAG, "throwRuntimeException @ Ui Thread");
				
				// clear crash handler
				Thread.setDefaultUncaughtExceptionHandler(null);
				throw new RuntimeException("BIJUnity_throwRuntimeException @ UiThread");
			}
		});

		throw new RuntimeException("BIJUnity_throwRuntimeException");
	}



	
	//
	public void showMemoryStats() {
		MemoryMonitor.showMemoryStats(mActivity);
	}

	/**
	 * Without a game object name, null is passed to MemoryMonitor as the target.
	 */
	public void registerMemoryStats(int waitTime_ms) {
		MemoryMonitor.registerMemoryStats(mActivity, null, waitTime_ms);
	}

	public void registerMemoryStats(String gameObject, int waitTime_ms) {
		MemoryMonitor.registerMemoryStats(mActivity, gameObject, waitTime_ms);
	}

	public void unregisterMemoryStats() {
		MemoryMonitor.unregisterMemoryStats(mActivity);
	}

	//
	public void registerDiagnostic(final int waitTime_ms) {
		
		// Captures the Activity now, so the posted task uses it even if setActivity changes
		// mActivity before the task runs.
		final Activity activity = mActivity;
		
		// Register the diagnostic monitor on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiagnosticMonitor.register(activity, null, waitTime_ms);
			}
		});
	}

	public void unregisterDiagnostic() {
		
		final Activity activity = mActivity;
		
		// Unregister the diagnostic monitor on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiagnosticMonitor.unregister(activity);
			}
		});
	}

	/**
	 * The values come straight from DiagnosticMonitor, which defines their units and meaning.
	 */
	public float getUsedMemory() {
		return DiagnosticMonitor.getUsedMemory();
	}

	public float getBatteryPower() {
		return DiagnosticMonitor.getBatteryPower();
	}

	public int getSignalType() {
		return DiagnosticMonitor.getSignalType();
	}

	public float getSignalStrength() {
		return DiagnosticMonitor.getSignalStrength();
	}

	//
	// LocalNotification
	//
	public static final String LOCAL_NOTIFICATION = "com.norvevan.bijunityplugin.intent.action.LOCAL_NOTIFICATION";

	private static Intent newScheduleLocalNotification(final Context context, int ID) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(LOCAL_NOTIFICATION);
		if (ID != -1) {
			intent.setData(Uri.parse("bij://local_notification/" + (ID == -1 ? "" : ("?=" + ID))));
		}
		return intent;
	}
	
	/** ローカル通知をキック(スケジュール) */
	public void scheduleLocalNotification(int ID, String message, String title, int delaySeconds) {

		if (mActivity == null) {return;}
		
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {return;}

		final Context context = mActivity.getApplicationContext();
		
		Log.i(LOG_TAG, "scheduleLocalNotification  1 : ID = " + ID);
		
		//-- 通知時刻の決定
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// The fire time is now plus delaySeconds; for example, 60 puts it one minute ahead.
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		Log.i(LOG_TAG, "scheduleLocalNotification  2 : " + calendar.getTimeInMillis());
		
		calendar.add(Calendar.SECOND, delaySeconds);

		Log.i(LOG_TAG, "scheduleLocalNotification  3 : [schedule] " + calendar.getTimeInMillis());

		//-- 通知予定情報をセット
		Intent intent = newScheduleLocalNotification(context, ID);
		intent.putExtra("LN_ID", ID);
		intent.putExtra("LN_Message", message);
		intent.putExtra("LN_Title", title);

		Log.i(LOG_TAG, "scheduleLocalNotification  4 ");
		
		//-- 予定を作成
		int flags = (ID == 0) ? 0 : PendingIntent.FLAG_CANCEL_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

		Log.i(LOG_TAG, "scheduleLocalNotification  5 ");
		
		//-- 通知予定をデータベースに登録
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			db.insertAlarm(ID, calendar.getTimeInMillis());
		} finally {
			db.close();
		}

		Log.i(LOG_TAG, "scheduleLocalNotification  6 ");
		
		//-- 通知予定を設定
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		Log.i(LOG_TAG, "scheduleLocalNotification  7 ");
	}

	/** スケジュールされている通知を消化する(Intentからの呼び出す) */
	public static void consumeLocalNotification(final Context context, final Intent intent) {

		// Runs when the alarm broadcast arrives. It reads the ID, message and title extras,
		// deletes the database row and posts a notification that opens MainActivity. Missing
		// extras, an empty message or an already deleted row end it without posting.
		Log.i(LOG_TAG, "consumeLocalNotification  1 ");
		
		if (context == null || intent == null) return;

		//-- Android Standard APIs
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		if (nm == null) {
			return;
		}
		
		int ID = 0;
		String message = null;
		String title = null;

		try {
			// getExtras returns null for an intent without extras; the resulting exception is
			// caught and the method returns without posting.
			ID = intent.getExtras().getInt("LN_ID");
			message = intent.getExtras().getString("LN_Message");
			title = intent.getExtras().getString("LN_Title");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if (message == null || "".equals(message)) {
			return;
		}
		
		Log.i(LOG_TAG, "consumeLocalNotification  2 : ID = " + ID);
		
		//-- 通知予定をデータベースから削除
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			// A delete count of 0 means a cancel call already removed the row, so the notification
			// is not shown.
			if (db.deleteAlarm(ID) == 0) {
				// Already removed at cancel operation.
				Log.i(LOG_TAG, "notification " + ID + " is already removed.");
				return;
			}
		} finally {
			db.close();
		}
		
		Log.i(LOG_TAG, "consumeLocalNotification  3 : ");
		
		//-- 通知時刻の決定
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		Log.i(LOG_TAG, "consumeLocalNotification  4 : " + calendar.getTimeInMillis());

		//-- Android Standard APIs 
		int iconID = PluginDefaults.getResourceIdentifier(context, "notify_icon", PluginDefaults.Type.DRAWABLE);

		Log.i(LOG_TAG, "consumeLocalNotification 4-2: " + iconID);
		
		Log.i(LOG_TAG, "consumeLocalNotification  5 ");
		
		//-- Unity intent
		Intent uintent = new Intent(context, MainActivity.class);
		uintent.setData(Uri.parse("bij://local_notification/" + ID));
		uintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		Log.i(LOG_TAG, "consumeLocalNotification  6 ");
		
		// The request code is the ID, so each notification gets its own content PendingIntent, and
		// CANCEL_CURRENT replaces an earlier one for the same ID.
		PendingIntent contentIntent = PendingIntent.getActivity(context, ID, uintent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		//-- Request notification
		Notification notification = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
			.setWhen(calendar.getTimeInMillis())
			.setSmallIcon(iconID)
			.setContentIntent(contentIntent)
			.build();

		Log.i(LOG_TAG, "consumeLocalNotification  7 ");
		
		// Posting with an ID that is already shown replaces that notification.
		nm.notify(ID, notification);

		Log.i(LOG_TAG, "consumeLocalNotification  8 ");
	}

	/** 指定の通知キャンセル */
	public void cancelLocalNotification(int ID) {
		// Passes keepDisplayed as true, so a notification already on screen stays; only the
		// pending alarm and its database row are removed.
		if (mActivity == null) {return;}
		doCancelLocalNotification(mActivity.getApplicationContext(), ID, true);
	}

	/** 全ての通知をキャンセル */
	public void cancelAllLocalNotification() {
		if (mActivity == null) {return;}
		// Unlike the single cancel, keepDisplayed is false here, so notifications already shown
		// are cleared as well.
		doCancelAllLocalNotification(mActivity.getApplicationContext(), false);
	}
	
	/** ローカル通知をキャンセル(Internal) */
	private static void doCancelLocalNotification(final Context context, int ID, boolean keepDisplayed) {
		
		Log.i(LOG_TAG, "doCancelLocalNotification mActivity=" + (context == null ? "(null)" : context.toString()));

		if (context == null) {
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {return;}
		
		Log.i(LOG_TAG, "doCancelLocalNotification  1 : ID = " + ID);
		
		//-- Delete Alarm
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			db.deleteAlarm(ID);
			Log.i(LOG_TAG, "doCancelLocalNotification  1 OK ");
		} finally {
			db.close();
		}
		
		Log.i(LOG_TAG, "doCancelLocalNotification  2 ");
		
		//-- Intent
		Intent intent = newScheduleLocalNotification(context, ID);
		// Rebuilds an intent equal to the scheduled one (same action, component and ID data,
		// request code 0) so it matches. CANCEL_CURRENT cancels the existing PendingIntent, and
		// the fresh one is then passed to am.cancel and cancelled too.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		if (pendingIntent != null) {
			Log.i(LOG_TAG, "doCancelLocalNotification  2 OK ");
			
			//-- Cancel schedule
			am.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		
		Log.i(LOG_TAG, "doCancelLocalNotification  3 ");
		
		//-- Androidの標準機能を使い通知の削除を要求
		if (!keepDisplayed) {
			NotificationManagerCompat nm = NotificationManagerCompat.from(context);
			if (nm != null) {
				Log.i(LOG_TAG, "doCancelLocalNotification  3 OK ");
				// Removes the shown notification posted with this ID, if there is one.
				nm.cancel(ID);
			}
		}
		
		Log.i(LOG_TAG, "doCancelLocalNotification  4 ");
		
	}
	

	/**
	 * Reads every stored ID before deleting all rows, then cancels the alarm for each ID it read.
	 * Alarms whose row was already gone are not reached by this loop.
	 */
	public static void doCancelAllLocalNotification(final Context context, boolean keepDisplayed) {
		
		Log.i(LOG_TAG, "doCancelAllLocalNotification context=" + (context == null ? "(null)" : context.toString()));

		if (context == null) {
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {return;}
		
		Log.i(LOG_TAG, "doCancelAllLocalNotification  1 ");
		
		//-- Delete Alarm
		int[] IDs = null;
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			IDs = db.queryAllAlarm();
			db.deleteAllAlarm();
			Log.i(LOG_TAG, "doCancelAllLocalNotification  1 OK ");
		} finally {
			db.close();
		}
		
		Log.i(LOG_TAG, "doCancelAllLocalNotification  2 ");
		
		//-- Intent
		for (int ID : IDs) {
			Intent intent = newScheduleLocalNotification(context, ID);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			if (pendingIntent != null) {
				Log.i(LOG_TAG, "doCancelAllLocalNotification  2 OK : " + ID);
				
				//-- Cancel schedule
				am.cancel(pendingIntent);
				pendingIntent.cancel();
			}
		}
		
		Log.i(LOG_TAG, "doCancelAllLocalNotification  3 ");
		
		//-- Androidの標準機能を使い通知の削除を要求
		if (!keepDisplayed) {
			NotificationManagerCompat nm = NotificationManagerCompat.from(context);
			if (nm != null) {
				Log.i(LOG_TAG, "doCancelAllLocalNotification  3 OK ");
				// cancelAll removes every notification this app has posted, not only the local
				// ones.
				nm.cancelAll();
			}
		}
		Log.i(LOG_TAG, "doCancelAllLocalNotification  4 ");
	}
	
	/**
	 * Returns an empty string when no Activity is set or the lookup throws.
	 */
	public String getPackageName(){
		if ( this.mActivity == null ){
			return "";
		}else{
			String ret = "";
			try{
				ret = this.mActivity.getApplicationContext().getPackageName();
			}
			catch( Exception e ){
				Log.e( LOG_TAG , "getPackageName failed." , e );
			}
			return ret;
		}
	}
	
	public String getApplicationName(){
		if ( this.mActivity == null ){
			return "";
		}
		else{
			String ret = "";
			try {
				// Loads the application label through the PackageManager; an empty string on any
				// failure.
				ret = this.mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString();
			}
			catch (Exception e) {
				Log.e(LOG_TAG , "getApplicationName failed." , e);
			}

			
			return ret;
		}
	}
	
	public String getPackageVersion(){
		if ( this.mActivity == null ){
			return "";
		}
		else{
			String ret = "";
			try{
				// Gets versionName for the package returned by getPackageName; an empty string on
				// any failure.
				ret = mActivity.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			}
			catch( Exception e ){
				Log.e( LOG_TAG , "getPackageVersion failed." , e );
			}
			return ret;
		}
	}
	
	/**
	 * Any exception, including an unknown package or a null mActivity, yields false.
	 */
	public boolean checkInstalledPackage( String packageName ){
		try{
			mActivity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch( Exception e ){
			return false;
		}
	}
	
	/**
	 * With no activity name, it uses the package's launch intent. Otherwise it starts the named
	 * class with ACTION_MAIN in a new task. Returns true only when startActivity did not throw.
	 */
	public boolean runInstalledPackage( String packageName , String activityName ){
		boolean ret = false;
		if ( this.mActivity == null ){
			return ret;
		}
		try{
			Log.i(LOG_TAG, "runInstalledPackage packageName=" + packageName + "  className=" + activityName );
			
			Intent i;
			if (activityName == null || "".equals(activityName)) {
				i = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
			} else {
				i = new Intent(Intent.ACTION_MAIN);
				i.setClassName(packageName, activityName);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mActivity.startActivity(i);
			ret = true;
		}
		catch( Exception e ){
			Log.e( LOG_TAG , "runInstalledPackage failed." , e );
		}
		return ret;
	}
	
	/**
	 * Process-wide input flag read through isInputEnabled. It is volatile so the write from the
	 * recovery thread is seen by other threads.
	 */
	private static volatile boolean mInputEnabled = true;
	public static boolean isInputEnabled() {
		return mInputEnabled;
	}
	public static void enableInput(boolean flag) {
		enableInput(flag, -1);
	}
	/**
	 * Sets the flag now. When recoverMills is positive, a background thread restores the value
	 * seen before this call after that many milliseconds. For example, enableInput(false, 500)
	 * while input is enabled turns it off and back on half a second later. Each overlapping call
	 * restores its own old value, so the last recovery to run decides the final value.
	 */
	public static void enableInput(boolean flag, final int recoverMills) {
		final boolean old = mInputEnabled;
		mInputEnabled = flag;
		Log.i(LOG_TAG, "BIJUnity enableInput --> " + BIJUnity.isInputEnabled());

		if (recoverMills > 0) {
			
			Thread thread = null;
			try {
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {Thread.sleep(recoverMills);} catch (Exception e) {/* nop */}
						mInputEnabled = old;

						Log.i(LOG_TAG, "BIJUnity enableInput recover --> " + BIJUnity.isInputEnabled());
					}
				});
				thread.start();
			} catch (Exception e) {
				
				Log.w(LOG_TAG, "BIJUnity enableInput recover failed.", e);

				try {thread.interrupt();} catch (Throwable ignore) {}
			}
		}
	}
	
	public String getRemoteNotificationToken() {
		if (mActivity == null) return "";
		String ret = "";
		try {
			// GCMUtil stores the token; failures are logged and give an empty string.
			ret = GCMUtil.getRegistrationId(mActivity.getApplicationContext());
		} catch (Exception e) {
			Log.e(LOG_TAG , "getRemoteNotificationToken failed." , e);
		}
		return ret;
	}
	
	public void enableRemoteNotification(boolean enabled) {
		if (mActivity == null) return;
		try {
			GCMUtil.setDisplayDialog(mActivity.getApplicationContext() ,  enabled);
		} catch (Exception e) {
			Log.e(LOG_TAG , "enableRemoteNotification failed." , e);
		}
	}
	
	public boolean isEnableRemoteNotification() {
		if (mActivity == null) return false;
		try {
			return GCMUtil.getDisplayDialog(mActivity.getApplicationContext());
		} catch (Exception e) {
			Log.e(LOG_TAG , "isEnableRemoteNotification failed." , e);
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	private boolean invokeApplication(Intent intent) {

		// Shared launcher for the store and sharing helpers. Returns false when no Activity is set
		// or no activity handles the intent. Other exceptions from startActivity propagate to the
		// callers, which catch them.
		if (mActivity == null) return false;
		
		try {
			mActivity.startActivity(intent);
			return true;

		} catch (ActivityNotFoundException anfe) {
			
			Log.w(LOG_TAG, "invokeApplication no activity : " + intent.toURI().toString());
			
			return false;
			
		}
	}

	public boolean invokeStore(String packageName) {

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Google Play Url
			Uri uri = Uri.parse("market://details?id=" + packageName);

			i.setData(uri);

			return invokeApplication(i);

		} catch (Exception e) {
			Log.e(LOG_TAG , "invokeMarket failed." , e);
			return false;
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
	
	private static final String SCHEME_FILE = "file://";
	
	public boolean snsInvokeFacebookWithImage(String imagePath) {
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.setPackage(PACKAGE_FACEBOOK);
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			if (imagePath.startsWith(SCHEME_FILE)) {
				String localPath = imagePath.substring(SCHEME_FILE.length());
				Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage localPath=" + localPath);
				if (localPath != null) {
					try {
						if (!"".equals(localPath) && new File(localPath).exists()) {
							i.setType("image/*");
							Uri contentUri = FileProvider.getUriForFile(
								mActivity.getApplicationContext(), 
								"com.norvevan.bijunityplugin.fileprovider", 
								new File(localPath));

							i.putExtra(Intent.EXTRA_STREAM, contentUri);
						}
					} catch (Exception x) {
						Log.e(LOG_TAG, "snsInvokeFacebookWithImage Exception=" + x);
					}
				}
			}

			return invokeApplication(i);

		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeMailWithMessageAndImage failed." , e);
			return false;
		}
	}
	
	
	public boolean snsInvokeFacebookStore() {
		try {
			return invokeStore(PACKAGE_FACEBOOK);
		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeFacebookStore failed." , e);
			return false;
		}
	}

	private static final String PACKAGE_LINE = "jp.naver.line.android";

	public boolean snsInvokeLINEWithMessage(String subject, String messageText,
			String storeUrl) {
		try {
			// URLEncoder uses form encoding, so "a b" becomes "a+b" in the line URI.
			Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(messageText, "utf-8"));

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);

			// When nothing handles the URI, it falls back to the store page, so true can mean that
			// either the app or the store opened.
			if (!invokeApplication(i)) {
				Log.i(LOG_TAG , "LINE(" + PACKAGE_LINE + ") is not installed!");
				return invokeStore(PACKAGE_LINE);
			}
			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeLINEWithMessage failed." , e);
			return false;
		}
	}
	
	public boolean snsInvokeLINEWithImage(String subject, String messageText,
			String imagePath) {
		try {

			// The image path is appended without encoding and parsed as an intent URI.
			Intent i = Intent.parseUri("line://msg/image/" + imagePath, Intent.URI_INTENT_SCHEME);
			if (!invokeApplication(i)) {
				Log.i(LOG_TAG , "LINE(" + PACKAGE_LINE + ") is not installed!");
				return invokeStore(PACKAGE_LINE);
			}
			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeLINEWithImage failed." , e);
			return false;
		}
	}

	
	//---------------------------------------------------------------------------------------------
	private static final String PACKAGE_TWITTER = "com.twitter.android";
	
	public boolean snsInvokeTwitterOrStoreWithMessage(String subject,
			String messageText, String storeUrl) {
		try {
			
			Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(messageText, "utf-8"));

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);

			// Same fallback as the message helper above: if the post URI cannot be opened, the
			// store page for PACKAGE_TWITTER is tried.
			boolean opend = invokeApplication(i);
			
			if (! opend) {
				log_i("Twitter(" + PACKAGE_TWITTER + ") is not opened!");
				return invokeStore(PACKAGE_TWITTER);
			}
			return opend;

		} catch (Exception e) {
			log_e("snsInvokeTwitterWithMessage failed." , e);
			return false;
		}
	}
	
	/**
	 * Same post URI as above but without the store fallback; returns false when nothing handles
	 * it.
	 */
	public boolean snsInvokeTwitterWithMessage(String subject,
			String messageText, String storeUrl) {
		try {
			
			Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(messageText, "utf-8"));

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);

			return invokeApplication(i);

		} catch (Exception e) {
			log_e("snsInvokeTwitterWithMessage failed." , e);
			return false;
		}
	}
	
	public boolean snsInvokeTwitterStore() {
		try {
			return invokeStore(PACKAGE_TWITTER);
		} catch (Exception e) {
			log_e("snsInvokeTwitterStore failed." , e);
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	public boolean snsInvokeSMSWithMessage(String subject, String messageText,
			String storeUrl) {
		// Uses the mms-sms directory MIME type with an sms_body extra and sets no recipient.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.putExtra("sms_body", messageText); 
			i.setType("vnd.android-dir/mms-sms");
			return invokeApplication(i);

		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeSMSWithMessage failed." , e);
			return false;
		}
	}
	
	public boolean snsInvokeMailWithMessageAndImage(String subject, String messageText,
			String imagePath) {
		try {
			
			Intent i = new Intent(Intent.ACTION_SEND);
			final String mailto[] = {""}; 
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_EMAIL, mailto);
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage title=" + subject);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage message=" + messageText);
			i.putExtra(Intent.EXTRA_TEXT, messageText);
			
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage imageUrl=" + imagePath);
			boolean imageAdded = false;

			if (imagePath != null && !"".equals(imagePath)) {
				if (imagePath.startsWith(SCHEME_FILE)) {
					String localPath = imagePath.substring(SCHEME_FILE.length());
					Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage localPath=" + localPath);
					if (localPath != null) {
						try {
							if (!"".equals(localPath) && new File(localPath).exists()) {
								i.setType("application/image");
								Uri contentUri = FileProvider.getUriForFile(
										mActivity.getApplicationContext(), 
										"com.norvevan.bijunityplugin.fileprovider", 
										new File(localPath));
								i.putExtra(Intent.EXTRA_STREAM, contentUri);
								imageAdded = true;
							}
						} catch (Exception x) {
							Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage Exception=" + x);
						}
					}
				}
				if (! imageAdded) {
					Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage otherPath=" + imagePath);
					i.setType("application/image");
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
					imageAdded = true;
				}
			}
			
			if (! imageAdded) {
				i.setType("text/plain");
			}
			return invokeApplication(i);

		} catch (Exception e) {
			Log.e(LOG_TAG , "snsInvokeMailWithMessageAndImage failed." , e);
			return false;
		}
	}

	//------------------------------------------------------------------------------
	// Google play advertising ID
	private volatile boolean isAcquiringAdvertisingInfo = false;
	/**
	 * Looks up the advertising ID on a new thread, because AdvertisingIdClient must not be called
	 * on the main thread. It sends AdInfo's string form to the OnAcquireAdvertisingInfo method of
	 * gameObject. The busy flag is set before the thread starts and cleared before the message is
	 * sent, so a second call during a lookup returns false.
	 */
	public boolean acquireAdvertisingInfo(final String gameObject) {
		
		if (mActivity == null) return false;
		
		if (isAcquiringAdvertisingInfo) {
			Log.i(LOG_TAG, "Already acquiring advertising info.");
			return false;
		}
		
		Thread thread = null;
		try {

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "acquireAdvertisingInfo threading.");
                    final AdInfo result = getAdvertisingInfo();
                    isAcquiringAdvertisingInfo = false;
                    Log.i(LOG_TAG, "acquireAdvertisingInfo callback to: " + gameObject + "   result=" + result.toString());
                    UnityPlayer.UnitySendMessage(gameObject, "OnAcquireAdvertisingInfo", result.toString());
                    Log.i(LOG_TAG, "acquireAdvertisingInfo end.");
                }
            });
            isAcquiringAdvertisingInfo = true;
            thread.start();

				return true;
			} catch (Exception e) {
				
				Log.w(LOG_TAG, "Acquiring advertising info failed.", e);
				
				try {thread.interrupt();} catch (Throwable ignore) {}
			}
		
		return false;
	}
	
	/**
	 * Blocking lookup that throws nothing. Every failure gives an AdInfo with an empty ID and
	 * false. The second argument is the negation of limit-ad-tracking, so true means tracking is
	 * allowed.
	 */
	public AdInfo getAdvertisingInfo() {
		AdInfo adInfo;
		try {
			AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
			adInfo = new AdInfo(advertisingInfo.getId(), ! advertisingInfo.isLimitAdTrackingEnabled());
		} catch (IOException e) {
			// Unrecoverable error connecting to Google Play services.
			Log.w(LOG_TAG, "getAdvertisingInfo :  Unrecoverable error connecting to Google Play services.", e);
			adInfo = new AdInfo("", false);
		} catch (GooglePlayServicesRepairableException e) {
			// Encountered a recoverable error connecting to Google Play services.
			Log.w(LOG_TAG, "getAdvertisingInfo : Encountered a recoverable error connecting to Google Play services.", e);
			adInfo = new AdInfo("", false);
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			Log.w(LOG_TAG, "getAdvertisingInfo : Google Play services is not available entirely.", e);
			adInfo = new AdInfo("", false);
		} catch (Exception e) {
			Log.w(LOG_TAG, "getAdvertisingInfo : Unknown error.", e);
			adInfo = new AdInfo("", false);
		}
		
		return adInfo;
	}
	
	//------------------------------------------------------------------------------
	// Capture
	
	public boolean writeToPhotoAlbumAsync(String imagePath, final String gameObject, final String callback) {
		
		// Copies the image into the public Pictures directory under its own file name, then asks
		// the media scanner to index it. Returns false when the source is missing or the copy
		// fails, and true once the scan is requested. The scan outcome reaches Unity through
		// gameObject and callback as an empty string on success or as error text.
		try {
			
			String localPath;
			if (imagePath != null && !"".equals(imagePath)) {
				if (imagePath.startsWith(SCHEME_FILE)) {
					localPath = imagePath.substring(SCHEME_FILE.length());
				} else {
					localPath = imagePath;
				}
				
				Log.i(LOG_TAG, "writeToPhotoAlbumAsync localPath=" + localPath);
				
				if (localPath != null && !"".equals(localPath)) {
					try {
						
						File file = new File(localPath);
						if (file.exists()) {
							
						}
						
					} catch (Exception e) {
						Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown path.", e);
					}
				}
			} else {
				localPath = imagePath;
			}
			
			// A null path makes the File constructor throw, which ends in the outer catch
			// returning false. An empty path is not a file and returns false here.
			File imageFile = new File(localPath);
			if (! imageFile.isFile()) {
				Log.w(LOG_TAG, "writeToPhotoAlbumAsync not found: " + imagePath);
				return false;
			}
			
			final Activity activity = mActivity;
			final String[] scannedFilePathList = {null};

			// copy
			String errorString;
			File targetFile = null;
			try {
				File srcFile = new File(localPath);
				File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// copyFile truncates any existing file with the same name in Pictures and
				// overwrites it.
				targetFile = new File(targetDirectory, srcFile.getName());
				Log.i(LOG_TAG, "writeToPhotoAlbumAsync copy to: " + targetFile.getAbsolutePath());
				copyFile(srcFile, targetFile);
				scannedFilePathList[0] = targetFile.getAbsolutePath();
				
				errorString = null;
			} catch (Exception e) {
				Log.w(LOG_TAG, "writeToPhotoAlbumAsync copy failed.", e);
				errorString = e.toString();
			}
			// When the copy threw and the target file is absent, the error text is replaced by one
			// that names the target.
			if (errorString != null && (targetFile == null || ! targetFile.isFile())) {
				errorString = "writeToPhotoAlbumAsync copy failed: " + targetFile;
			}

			if (errorString != null && ! "".equals(errorString)) {
				return false;
			}

			// scan
			MediaScannerConnection.scanFile(
				activity, 
				scannedFilePathList, 
				null,	/* mimeTypes */
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String scanPath, final Uri uri) {
						Log.i(LOG_TAG, "writeToPhotoAlbumAsync file saved: " + scanPath + "  uri=" + uri);
						
						String errorString = "";
						try {
							// A null URI from the scanner is reported to Unity as a scan failure
							// for that path.
							if (uri == null || "".equals(uri)) {
								errorString = "Scan failed at: " + scanPath;
							}
						} catch (Exception e) {
							errorString = e.toString();
						}
						
						UnityPlayer.UnitySendMessage(gameObject, callback, errorString);
					}
			});

			return true;

		} catch (Exception e) {
			Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown error.", e);
		}
		
		return false;
	}
	
	static final int COPY_FILE_BUFSIZ = 4 * 1024;
	/**
	 * Streams src into dst in COPY_FILE_BUFSIZ chunks, creating or truncating dst. Both streams
	 * are closed in finally even when a read or write throws, and errors from closing are ignored.
	 */
	static public void copyFile(File src, File dst) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new FileInputStream(src);
	      out = new FileOutputStream(dst);

	      // Transfer bytes from in to out
	      byte[] buf = new byte[COPY_FILE_BUFSIZ];
	      int len;
	      while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	      }
	    } finally {
	    	if (in != null) try { in.close(); } catch (Exception ignore) {/* nop */}
	    	if (out != null) try { out.flush(); out.close(); } catch (Exception ignore) {/* nop */}
	    }
	  }
	
	
	//------------------------------------------------------------------------------
	// Runtime permissions

	public boolean checkPermission_READ_PHONE_STATE() {
		// Each single check compares checkSelfPermission against PERMISSION_GRANTED for the
		// current Activity.
		return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	
	public boolean checkPermission_GET_ACCOUNTS() {
		return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}
	
	public boolean checkPermission_WRITE_EXTERNAL_STORAGE() {
		return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	
	/**
	 * True only when all three permissions are granted. They are checked in order, stopping at the
	 * first denial.
	 */
	public boolean checkPermission() {
		if (doCheckPermission(Manifest.permission.READ_PHONE_STATE) == false) {
			return false;
		}
		if (doCheckPermission(Manifest.permission.GET_ACCOUNTS) == false) {
			return false;
		}
		if (doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			return false;
		}
		
		return true;
	}
	
	private boolean doCheckPermission(String permission) {
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean checkReadPhoneStatePermission() {
		return doCheckPermission(Manifest.permission.READ_PHONE_STATE);
	}

	public boolean shouldShowRequestPermissionRationale_READ_PHONE_STATE() {
		// True when the platform advises showing a rationale, typically after the user has denied
		// the permission once.
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE)) {
			return true;
		}
		return false;
	}

	public boolean shouldShowRequestPermissionRationale_GET_ACCOUNTS() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.GET_ACCOUNTS)) {
			return true;
		}
		return false;
	}

	public boolean shouldShowRequestPermissionRationale_WRITE_EXTERNAL_STORAGE() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return true;
		}
		return false;
	}

	/**
	 * Unity target for the next permission result. Each request overwrites it, so only the latest
	 * request's target is answered.
	 */
	private static String permGameObject;
	private static String permCallback;
	/**
	 * Request code shared by every requestPermission variant; handleRequestPermissionsResult
	 * answers only results that carry it.
	 */
	public static int RC_REQUEST_PERMISSION = 6000;
	
	public void requestPermission(String gameObject, String callback) {
		
		permGameObject = gameObject;
		permCallback = callback;
		
		String[] permissions = new String[]{
				android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.GET_ACCOUNTS,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};
		
		ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
	}

	/**
	 * Returns whether the result belongs to these requests. Sends JSON such as {"result":true} to
	 * the stored target, with true only when every grant result is PERMISSION_GRANTED. An empty
	 * result array, or fewer results than permissions, gives false.
	 */
	public static boolean handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean handled = false;
		boolean permissionAllGranted = false;
		
		if (requestCode == RC_REQUEST_PERMISSION) {
			handled = true;
			
			if (grantResults != null && grantResults.length > 0) {
			
				if (permissions != null && grantResults.length >= permissions.length) {
				
					permissionAllGranted = true;
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							permissionAllGranted = false;
							break;
						}
					}
				}
			}
			
			String result = "{" +
					"\"result\":" + permissionAllGranted + 
				"}";

			UnityPlayer.UnitySendMessage(permGameObject, permCallback, result);

		}
		
		return handled;
	}

	public void requestPermission_READ_PHONE_STATE(String gameObject, String callback) {
		permGameObject = gameObject;
		permCallback = callback;
		
		String[] permissions = new String[]{
				android.Manifest.permission.READ_PHONE_STATE,
		};
		
		ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
	}
	
	public void requestPermission_GET_ACCOUNTS(String gameObject, String callback) {
		permGameObject = gameObject;
		permCallback = callback;
		
		String[] permissions = new String[]{
				android.Manifest.permission.GET_ACCOUNTS,
		};
		
		ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
	}
	
	public void requestPermission_WRITE_EXTERNAL_STORAGE(String gameObject, String callback) {
		permGameObject = gameObject;
		permCallback = callback;
		
		String[] permissions = new String[]{
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};
		
		ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
	}

	/**
	 * Opens this app's system settings page through a package URI built from the package name;
	 * failures are only logged.
	 */
	public void openApplicationDetailsSettings() {
		
		try {
			Context context = mActivity.getApplicationContext();
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", context.getPackageName(), null));
	        if(!invokeApplication(intent)) {
				log_i("SETTING is not opened!");
	        }

		} catch (Exception e) {
			log_e("SETTING is failed!", e);
		}
	}
	
	/**
	 * Implemented in the native library loaded by the static block; it receives the game object
	 * name from setup.
	 */
	private static native void nativeSetup(String gameObjectName);
	
}
