/*
 * Samples the app's memory use (PSS) on a background thread and takes battery level and
 * data-network type from system callbacks, exposing them through static getters. register gets the
 * singleton, sets the shared log tag and the sampling interval, starts the worker thread, then
 * attaches a battery broadcast receiver and a telephony listener; unregister stops the thread and
 * then detaches both. Sampled values sit in static volatile fields, written by the worker thread
 * or the callbacks and read by the getters from any thread. pause and resume only skip or allow
 * sampling; the thread keeps looping. showMemoryStats logs a one-line heap summary and does not
 * use the monitor state.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DiagnosticMonitor implements Runnable {
    private final static String LOG_TAG = "BIJ_Diagnostic";
    private final static boolean LOG = true;
    private final static boolean DEBUG = true;

    //--------------------------------------------------------------------------------------------------------------------

    private static String mLogTag;

    /**
     * message is always used as a format pattern, even with no args, so a literal percent sign in
     * concatenated text makes String.format throw and the line is dropped by the catch. Logs under
     * mLogTag, which stays null until register sets it.
     */
    private static void log(String message, Object... args) {
        if (DiagnosticMonitor.LOG) {
            try {
                String text = String.format(message, args);
                Log.i(mLogTag, text);
            } catch (Throwable _xx) {}  // swallow
        }
    }

    /**
     * Same as log but at debug level and gated by DEBUG.
     */
    private static void dbg(String message, Object... args) {
        if (DiagnosticMonitor.DEBUG) {
            try {
                String text = String.format(message, args);
                Log.d(mLogTag, text);
            } catch (Throwable _xx) {}  // swallow
        }
    }

    //--------------------------------------------------------------------------------------------------------------------

    // a singleton instance
    private static DiagnosticMonitor mInstance;

    // a singleton instance
    public synchronized static DiagnosticMonitor getInstance( final Activity activity ) {
        // Synchronized lazy creation: the activity argument only matters on the first call, and
        // later callers get that first instance whatever activity they pass.
        if (mInstance == null) {
            mInstance = new DiagnosticMonitor( activity );
        }
        return mInstance;
    }

    //--------------------------------------------------------------------------------------------------------------------

    private final Activity mActivity;

    // internals
    private volatile boolean mQuit;
    private volatile boolean mPausing;
    /**
     * Milliseconds the worker sleeps between passes; register clamps it to at least 0, and with 0
     * the loop samples back to back.
     */
    private int mWaitTime;
    /**
     * Non-null only between start and stop; start and stop use it to tell whether a worker exists.
     */
    private Thread mThread;

    /**
     * Static and volatile because the worker thread and the system callbacks write these while the
     * static getters read them from other threads; mUsedMemory is in MB.
     */
    static volatile float mUsedMemory;
    static volatile float mBatteryPower;
    static volatile float mSignalStrength;
    static volatile float mDataNetworkStrength;
    static volatile int mSignalType;
    static volatile int mDataNetworkType;

    //--------------------------------------------------------------------------------------------------------------------

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level extra is treated as a percentage, so level 57 becomes 0.57; a missing
            // extra gives 0.
            mBatteryPower = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 ) / 100f;
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // PhoneStateListener
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            mDataNetworkStrength = 0;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType)
        {
            // While disconnected the recorded type is 0, whatever networkType was passed.
            if (state == TelephonyManager.DATA_DISCONNECTED) {
                networkType = 0;
            }
            mDataNetworkType = networkType;
        }
    };

    //--------------------------------------------------------------------------------------------------------------------

    private DiagnosticMonitor( final Activity activity ) {
        mActivity = activity;
    }

    //--------------------------------------------------------------------------------------------------------------------

    public void start() {
        dbg( "***** >>> START >>> *****" );
        // Stops any existing worker first, so this instance never runs two loops at once.
        if (mThread != null) {
            stop();
        }
        // Cleared before the new thread starts so it does not see a quit request left over from an
        // earlier run.
        mQuit = false;
        mPausing = false;
        mThread = new Thread( this );
        mThread.start();
        dbg( "***** <<< START <<< *****" );
    }

    public void stop() {
        dbg( "***** >>> STOP >>> *****" );
        if (mThread != null) {
            // Up to three rounds of setting mQuit and waiting 100 ms. The worker only checks mQuit
            // after its sleep, so with mWaitTime 1000 it usually is still asleep after about 300
            // ms, and the code falls through to the interrupt below.
            for (int i=0; mThread.isAlive() && i<3; ++i) {
                mQuit = true;
                try {
                    notifyAll();
                } catch (Exception xx) {
                    // swallow
                }
                if (mThread.isAlive()) {
                    try {
                        Thread.sleep( 100L );
                    } catch (InterruptedException xx) {}
                } else {
                    break;
                }
            }

            // The interrupt wakes the worker out of Thread.sleep; run catches the
            // InterruptedException and breaks. join has no timeout and waits until the thread
            // ends.
            if (mThread.isAlive()) {
                log( "***** >>> THREAD INTERRUPT >>> *****" );
                try {
                    mThread.interrupt();
                    mThread.join();
                } catch (InterruptedException xx) {}
                log( "***** <<< THREAD INTERRUPT <<< *****" );
            }

            mThread = null;
        }
        // Flags reset so the same singleton can be started again.
        mQuit = false;
        mPausing = false;
        dbg( "***** <<< STOP <<< *****" );
    }

    public void pause( ) {
        dbg( "***** >>> PAUSE >>> *****" );
        // Only skips sampling: the thread keeps sleeping and waking every mWaitTime, and the
        // fields keep their last values.
        mPausing = true;
        dbg( "***** <<< PAUSE <<< *****" );
    }

    public void resume( ) {
        dbg( "***** >>> RESUME >>> *****" );
        mPausing = false;
        dbg( "***** <<< RESUME <<< *****" );
    }

    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        // Ends on mQuit (checked before each pass and again after each sleep) or on interruption;
        // any other exception is logged and the loop goes on.
        while (!mQuit) {
            try {
                if (!mPausing) {
                    // Memory info
                    Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
                    Debug.getMemoryInfo( memInfo );
                    // getTotalPss is in kilobytes, so 153600 KB becomes 150.0 MB.
                    mUsedMemory = (float) (memInfo.getTotalPss() / 1024.0);

                    // Network info
                    try {
                        // type
                        mSignalType = 0;

                        // signal strength
                        mSignalStrength = 0;
                    } catch (Throwable x) {
                        dbg("Fatal error: signal strength: "+x.toString());
                    }
                }

                // Runs even while paused, so a paused worker still wakes every interval.
                Thread.sleep( mWaitTime );
                if (mQuit) {
                    dbg("QUIT");
                    break;
                }
            } catch (InterruptedException xx) {
                // Reached when stop interrupts the sleep; ends the thread.
                dbg( "ABORTED: " + xx.getLocalizedMessage() );
                break;
            } catch (Exception xx) {
                log( "MONITORING EXCEPTION: " + xx.getLocalizedMessage() );
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------

    public static void register( final Activity activity, final String logTag, final int waitTime ) {
        dbg("DiagnosticMonitor.register 0");
        DiagnosticMonitor instance = getInstance( activity );
        dbg("DiagnosticMonitor.register 1");
        // apply tag
        mLogTag = logTag == null || "".equals( logTag ) ? DiagnosticMonitor.LOG_TAG : logTag;
        // start the monitoring
        instance.mWaitTime = Math.max( 0, waitTime );
        // start restarts a running thread, so calling register again applies the new interval.
        instance.start();
        //start listeners
        dbg("DiagnosticMonitor.register 2");
        // Battery-changed is a sticky broadcast, so the receiver gets the current level soon after
        // registering rather than waiting for the next change.
        activity.registerReceiver( instance.mBatteryInfoReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
        dbg("DiagnosticMonitor.register 3");
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE );
        // The mask subscribes to exactly the two events whose callbacks are overridden above.
        telephonyManager.listen( instance.mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE );
        dbg("DiagnosticMonitor.register 4");
    }

    public static void unregister( final Activity activity ) {
        dbg("DiagnosticMonitor.unregister 0");
        // Stops the sampling thread first, then detaches the receiver and the telephony listener.
        DiagnosticMonitor instance = getInstance( activity );
        dbg("DiagnosticMonitor.unregister 1");
        // stop the monitoring
        instance.stop();
        // stop listeners
        dbg("DiagnosticMonitor.unregister 2");
        activity.unregisterReceiver( instance.mBatteryInfoReceiver );
        dbg("DiagnosticMonitor.unregister 3");
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE );
        // LISTEN_NONE removes every subscription of this listener.
        telephonyManager.listen( instance.mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
        dbg("DiagnosticMonitor.unregister 4");
    }

    //--------------------------------------------------------------------------------------------------------------------

    // memory in MB
    public static float getUsedMemory() {
        // Returns the last sample in MB, or 0 before the first pass.
        return mUsedMemory;
    }

    // battery level
    public static float getBatteryPower() {
        // Fraction set by the battery receiver; 0 until the first broadcast arrives.
        return mBatteryPower;
    }

    // network signal type
    public static int getSignalType() {
        return mSignalType;
    }

    // signal strength
    public static float getSignalStrength() {
        return mSignalStrength;
    }

    //--------------------------------------------------------------------------------------------------------------------

    public static void showMemoryStats(final Activity activity, final String logTag) {
        // All raw values are bytes. The last field estimates room left as max heap minus used Java
        // heap minus native allocation: max 256 MB, used 100 MB and native 50 MB give 106 MB, and
        // the value can go negative.
        double nativeHeapSize = Debug.getNativeHeapAllocatedSize();
        double heapSize = Runtime.getRuntime().totalMemory();
        double heapRemaining = Runtime.getRuntime().freeMemory();
        double heapUsed = heapSize - heapRemaining;
        double heapFree = Runtime.getRuntime().maxMemory() - heapUsed - nativeHeapSize;
        // format
        StringBuffer buf = new StringBuffer();
        // Tab-separated line: time in ms, native allocated, heap total, heap free, and the
        // estimate, each in MB.
        buf.append( System.currentTimeMillis() ).append( '\t' );
        buf.append( getMB( nativeHeapSize ) ).append( '\t' );
        buf.append( getMB( heapSize ) ).append( '\t' );
        buf.append( getMB( heapRemaining ) ).append( '\t' );
        buf.append( getMB( heapFree ) );
        String result = buf.toString();
        // show
        log( result );
    }

    private static String getMB(double value) {
        return getMB( value, 2 );
    }

    private static String getMB(double value, int decimals) {
        double divisor = Math.pow( 10, decimals );
        // floor truncates toward negative infinity instead of rounding: 1,500,000 bytes is 1.4305
        // MB, times 100 is 143.05, floored to 143, giving 1.43; -1.234 MB gives -1.24.
        double result = Math.floor( (value / 1048576) * divisor );
        return "" + result / divisor;
    }

    //--------------------------------------------------------------------------------------------------------------------
}
