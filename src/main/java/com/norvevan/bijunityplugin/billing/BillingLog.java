/*
 * Writes to Android Log under a single tag. Info, debug, warning and verbose output is printed
 * only while the public static isDebug flag is true, and GooglePBLPlugin.enableLogging sets that
 * flag. Error output ignores the flag and prints whenever the message is not null. The Entering
 * overloads log a method-start line shaped as "[class] method ( args ) : START".
 */
package com.norvevan.bijunityplugin.billing;

import android.util.Log;

public class BillingLog {
    private static final String TAG= "BIJ-Billing";

    /**
     * Defaults to true, so logging is on until it is turned off.
     */
    public static boolean isDebug = true;

    public static void i(String msg) {
        if (isDebug)
            Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (isDebug)
            Log.d(TAG, msg);
    }

    public static void w(String msg) {
        if (isDebug)
            Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (msg != null)
            Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (isDebug)
            Log.v(TAG, msg);
    }

    public static void Entering(String classname, String methodName) {
        if (isDebug)
            Log.i(TAG, String.format("[%s] %s : START", classname, methodName));
    }

    public static void Entering(String classname, String methodName, Object arg) {
        if (isDebug)
            Log.i(TAG, String.format("[%s] %s ( %s ) : START", classname, methodName, arg));
    }

    /**
     * Joins the elements with ", ": {1, "x"} gives "1, x", and a null element prints as "null".
     */
    public static void Entering(String classname, String methodName, Object[] args) {
        if (isDebug) {

            StringBuilder joined = new StringBuilder();
            String delm = "";
            for (Object obj : args) {
                joined.append(delm).append(obj);
                delm = ", ";
            }

            Log.i(TAG, String.format("[%s] %s ( %s ) : START", classname, methodName, joined.toString()));
        }
    }
}
