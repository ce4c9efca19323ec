/*
 * Callback that BlockingOnUIRunnable runs on the UI thread, given that runnable's activity.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;

public interface BlockingOnUIRunnableListener
{
	void onRunOnUIThread(Activity activity);
}
