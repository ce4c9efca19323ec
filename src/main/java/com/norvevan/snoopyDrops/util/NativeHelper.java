/*
 * Static helpers called from the Unity player check free space on a path's file system, start
 * Crashlytics through Fabric, and schedule a deliberate test crash.
 */
package com.norvevan.snoopyDrops.util;

import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

public class NativeHelper {

	public static int IsAvailableStrage(String filePath, int resultSize) {
		StatFs statFs = new StatFs(filePath);
		long freeSpace = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();

		Log.i("SDNative", "free space : " + freeSpace + "[B]");

		// The byte count is cut to whole KiB, so resultSize is in KiB; 5,000,000 free bytes gives
		// 4882, which returns 1 for a resultSize of 4882.
		return (freeSpace / 1024) >= resultSize ? 1 : 0;
	}
	
	public static void InitCrashlytics(boolean _isDebug){
		
		final Fabric _fabric = new Fabric.Builder(UnityPlayer.currentActivity.getApplicationContext())
											.kits(new Crashlytics()).debuggable(_isDebug).build();
		Fabric.with(_fabric);
		
	}
	
	public static void TestCrash(){
		Runnable crashRunner = new Runnable() {
			@Override
			public void run() {
				Crashlytics.getInstance().crash();
			}
		};
		// The Handler is created on the first call and reused afterwards.
		if(mHandler == null){
			mHandler = new Handler();
		}
		mHandler.postDelayed(crashRunner, 500);
	}
	
	private static Handler mHandler;

}
