/*
 * Runs a listener callback on the activity's UI thread and blocks the calling thread until the
 * callback finishes or the timeout passes.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;

public class BlockingOnUIRunnable
{
	private Activity activity;
	private BlockingOnUIRunnableListener listener;
	private Runnable uiRunnable;
	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		// This anonymous Runnable is the monitor both sides use: the notify in run pairs with the
		// wait in startOnUiAndWait.
		this.uiRunnable = new Runnable() {
			@Override
			public void run() {
				if (BlockingOnUIRunnable.this.listener != null) {
					BlockingOnUIRunnable.this.listener.onRunOnUIThread(BlockingOnUIRunnable.this.activity);
				}
				synchronized (this) {
					this.notify();
				}
			}
		};
	}

	public void startOnUiAndWait()
	{
		startOnUiAndWait(0);
	}

	/**
	 * The lock is taken before posting, so the UI thread cannot notify until wait releases it. A
	 * timeout of 0 waits with no limit; interruption is logged and the method returns.
	 */
	public void startOnUiAndWait(long timeout)
	{
		synchronized (uiRunnable) {
			activity.runOnUiThread(uiRunnable);
			try {
				uiRunnable.wait(timeout);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
