/*
 * Stand-in for Google Play services' task listener (com.google.android.gms.tasks.OnCompleteListener):
 * called once the task it was added to has finished.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
