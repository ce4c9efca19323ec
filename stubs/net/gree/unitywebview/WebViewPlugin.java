/*
 * Stand-in for the Unity web view plug-in's Java class (net.gree.unitywebview.WebViewPlugin).
 * No web view is open here, so a key event has no page to go to and is not consumed.
 */
package net.gree.unitywebview;

import android.view.KeyEvent;

public class WebViewPlugin {

    public static boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }
}
