/*
 * Logs a tab-separated memory summary on a background thread at a fixed interval.
 * registerMemoryStats gets the singleton, stores the log tag and interval, and starts the thread;
 * unregisterMemoryStats stops it. Each pass calls showMemoryStats unless paused, then sleeps. stop
 * sets a quit flag and waits, then interrupts and joins if the thread is still alive.
 * showMemoryStats can also be called directly for a single log line.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.os.Debug;
import android.util.Log;

import java.lang.ref.WeakReference;

public class MemoryMonitor implements Runnable {
    private static final String LOG_TAG = "BIJ_MM";
    private static final String[] UNITS = { "GB", "MB", "KB", "B" };

    // a singleton instance
    private static MemoryMonitor mInstance;

    // a singleton instance
    public synchronized static MemoryMonitor getInstance( final Activity activity ) {
        // Synchronized lazy creation; only the first caller's activity is kept, weakly, and later
        // arguments are ignored.
        if (mInstance == null) {
            mInstance = new MemoryMonitor( activity );
        }
        return mInstance;
    }
    //------------------------------

    // Weak, so the singleton does not keep a destroyed activity alive.
    private final WeakReference<Activity> mActivity;

    /**
     * May be null or empty; the one-argument showMemoryStats then uses BIJ_MM instead.
     */
    private String  mLogTag;
    /**
     * Milliseconds between passes, clamped to at least 0 by registerMemoryStats.
     */
    private int     mWaitTime;
    private Thread  mThread;
    private volatile boolean mQuit;
    private volatile boolean mPausing;

    //------------------------------

    private MemoryMonitor( final Activity activity ) {
        mActivity = new WeakReference<Activity>( activity );
    }

    //------------------------------

    public void start() {
        Log.v( LOG_TAG, "***** >>> START >>> *****" );
        // Any existing worker is stopped first, so only one loop runs per instance.
        if (mThread != null) {
            stop();
        }
        mQuit = false;
        mPausing = false;
        mThread = new Thread( this );
        mThread.start();
        Log.v( LOG_TAG, "***** <<< START <<< *****" );
    }

    public void stop() {
        Log.v(LOG_TAG, "***** >>> STOP >>> *****");
        if (mThread != null) {
            // Up to three rounds of setting mQuit and waiting 500 ms. With mWaitTime 1000 the
            // worker usually wakes, sees mQuit and exits during these rounds; with 5000 it is
            // still asleep after about 1.5 s and is interrupted below.
            for (int i=0; mThread.isAlive() && i<3; ++i) {
                mQuit = true;
                try {
                    notifyAll();
                } catch (Exception xx) {
                    // swallow
                }
                if (mThread.isAlive()) {
                    try {
                        Thread.sleep( 500L );
                    } catch (InterruptedException xx) {}
                } else {
                    break;
                }
            }

            // The interrupt ends the worker's sleep, and run exits on InterruptedException; join
            // waits with no timeout.
            if (mThread.isAlive()) {
                Log.i( LOG_TAG, "***** >>> THREAD INTERRUPT >>> *****" );
                try {
                    mThread.interrupt();
                    mThread.join();
                } catch (InterruptedException xx) {}
                Log.i(LOG_TAG, "***** <<< THREAD INTERRUPT <<< *****" );
            }

            mThread = null;
        }
        // Flags reset so start can be called again on the same instance.
        mQuit = false;
        mPausing = false;
        Log.v( LOG_TAG, "***** <<< STOP <<< *****" );
    }

    public void pause( ) {
        Log.v( LOG_TAG, "***** >>> PAUSE >>> *****" );
        mPausing = true;
        Log.v( LOG_TAG, "***** <<< PAUSE <<< *****" );
    }

    public void resume( ) {
        Log.v(LOG_TAG, "***** >>> RESUME >>> *****");
        mPausing = false;
        Log.v(LOG_TAG, "***** <<< RESUME <<< *****");
    }
    //------------------------------

    @Override
    public void run() {
        while (!mQuit) {
            try {
                if (!mPausing) {
                    // get() can return null once the activity is collected; with the singleton
                    // already made, getInstance ignores the argument and the logged values never
                    // depend on the activity.
                    showMemoryStats( this.mActivity.get() );
                }
                // Runs even while paused, so the thread keeps waking each interval.
                Thread.sleep( mWaitTime );
                if (mQuit) {
                    Log.v( LOG_TAG, "QUIT" );
                    break;
                }
            } catch (InterruptedException xx) {
                Log.v( LOG_TAG, "ABORTED: " + xx.getLocalizedMessage() );
                break;
            } catch (Exception xx) {
                // Any other exception is logged and the loop continues.
                Log.w( LOG_TAG, "MONITORING EXCEPTION: " + xx.getLocalizedMessage() );
            }
        }
    }

    //------------------------------

    public static void showMemoryStats( Activity activity ) {
        // Would create the singleton with this activity if none exists yet.
        MemoryMonitor instance = MemoryMonitor.getInstance( activity );
        String logTag = instance.mLogTag == null || "".equals( instance.mLogTag ) ? LOG_TAG : instance.mLogTag;
        showMemoryStats( activity, logTag );
    }

    public static void showMemoryStats(Activity activity , String logTag) {
        double nativeHeapSize = Debug.getNativeHeapAllocatedSize();                                                    // bytes
        double heapSize = Runtime.getRuntime().totalMemory();                                                          // bytes
        double heapRemaining = Runtime.getRuntime().freeMemory();                                                      // bytes
        double heapUsed = heapSize - heapRemaining;                                                                    // bytes
        // Estimate of room left; max 256 MB, used 100 MB and native 50 MB give 106 MB, and the
        // value can be negative.
        double heapFree = Runtime.getRuntime().maxMemory() - heapUsed - nativeHeapSize;                                // bytes

        StringBuffer buf = new StringBuffer();
        buf.append( System.currentTimeMillis() ).append( '\t' );
        buf.append( getMB( nativeHeapSize ) ).append( '\t' );
        buf.append( getMB( heapSize ) ).append( '\t' );
        buf.append( getMB( heapRemaining ) ).append( '\t' );
        buf.append( getMB( heapFree ) );

        // Fields in order: time in ms, native allocated, heap total, heap free, estimate, each in
        // MB.
        Log.i(logTag, buf.toString());
    }

    private static String getMB(double value) {
        return getMB( value, 2 );
    }

    private static String getMB(double value, int decimals) {
        double divisor = Math.pow( 10, decimals );
        // Truncates rather than rounds: 1,500,000 bytes is 1.4305 MB, times 100 is 143.05, floored
        // to 143, giving 1.43.
        double result = Math.floor( (value / 1048576) * divisor );
        return "" + result / divisor;
    }

    //------------------------------

    public static void registerMemoryStats( final Activity activity, final String logTag, final int waitTime ) {
        MemoryMonitor instance = MemoryMonitor.getInstance( activity );
        // Stored as given; a null or empty tag is resolved to BIJ_MM each time a line is logged.
        instance.mLogTag = logTag;
        // start the monitoring
        instance.mWaitTime = Math.max( 0, waitTime );
        // Restarts an already running thread, so calling again applies the new tag and interval.
        instance.start();
    }

    public static void unregisterMemoryStats( final Activity activity ) {
        MemoryMonitor instance = MemoryMonitor.getInstance( activity );
        // The instance stays, so registering again restarts monitoring on it.
        instance.stop();
    }

    //------------------------------
}
