package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * These helpers are used for looking up resources specific to the app and
 * already available via strings.xml or drawable.  Users can override these in
 * their own strings.xml or drawables.
 */
public final class PluginDefaults {
    /**
     * Value getIdentifier returns for an unknown name. Every lookup here treats it as missing and
     * falls back to a default.
     */
    public static final int RESID_NONE = 0;

    private final Context mContext;

    private PluginDefaults(Context context) {
        mContext = context;
    }

    /**
     * Turns null into "" so String getters never return null.
     */
    private static String toSS(Object value) {
        return (value == null) ? "" : value.toString();
    }

    /**
     * toString gives the resource type name getIdentifier expects, e.g. DRAWABLE gives "drawable".
     */
    public enum Type {
        STRING("string"),
        DRAWABLE("drawable");

        private final String mType;

        Type(String type) {
            mType = type;
        }

        @Override
        public String toString() {
            return mType;
        }
    }

    /**
     * Get the identifier for the named resource.
     * This will return 0 if the resource does not exist; the application will
     * presumably log a WARNING about a missing resource but still be able to
     * handle this dynamically (for our internal usage).
     *
     * @returns The resource identifier, or 0 if it does not exist.
     */
    public static int getResourceIdentifier(Context context, String name, Type type) {
        try {
            final Resources res = context.getResources();
            // The app's package is the default package, so a name defined in the app's own
            // strings.xml or drawables is found.
            return res.getIdentifier(name, type.toString(), context.getPackageName());
        } catch (Exception e) {
            Log.w("PluginDefaults", "Could not find the resource identifier: name=" + name +
                    " type=" + type, e);
            return RESID_NONE;
        }
    }

    /**
     * Returns the resource string associated with the given string name.
     * @returns The resource string, or an empty string if the resource does not
     *     exist.
     */
    public static String getString(Context context, String name) {
        return getString(context, name, "");
    }

    /**
     * Returns the resource string associated with the given string name.
     * @returns The resource string, or a default string if the resource does not
     *     exist.
     */
    public static String getString(Context context, String name, String defaultString) {
        try {
            Log.i("PluginDefaults", "PluginDefaults.getString " + name + "  [" + defaultString + "]");

            final Resources res = context.getResources();
            // Checked first so that a missing name returns the default without raising
            // NotFoundException.
            final int id = getResourceIdentifier(context, name, Type.STRING);
            if (id == RESID_NONE) {
                return defaultString;
            }
            return res.getString(id);
        } catch (Exception e) {
            Log.w("PluginDefaults", "Could not find the resource string: name=" + name);
            return defaultString;
        }
    }

    /**
     * Returns the resource drawable associated with the given drawable name.
     * @returns The resource drawable, or null if the resource does not exist.
     */
    public static Drawable getDrawable(Context context, String name) {
        return getDrawable(context, name, null);
    }

    /**
     * Returns the resource drawable associated with the given drawable name.
     * @returns The resource drawable, or a default drawable if the resource
     *     does not exist.
     */
    public static Drawable getDrawable(Context context, String name, Drawable defaultDrawable) {
        try {
            final Resources res = context.getResources();
            // Same rule as getString: an unknown name or any failure returns defaultDrawable,
            // which may be null.
            final int id = getResourceIdentifier(context, name, Type.DRAWABLE);
            if (id == RESID_NONE) {
                return defaultDrawable;
            }
            return res.getDrawable(id);
        } catch (Exception e) {
            Log.w("PluginDefaults", "Could not find the resource drawable: name=" + name);
            return defaultDrawable;
        }
    }

    /**
     * Helper to get the metadata (stored in the app's strings.xml)
     */

    public String getAppName() {
        // A null context returns "" instead of throwing.
        if (mContext == null){
            return "";
        }
        String name = toSS(getString(mContext, "app_name"));
        Log.d("PluginDefaults", "getAppName: " + name);
        return name;
    }

    /**
     * Helper to get the metadata (stored in the app's drawables)
     */

    public Drawable getAppIcon() {
        // Requires an app_icon drawable. With RESID_NONE, Resources.getDrawable throws
        // NotFoundException.
        if (mContext == null) {
            return null;
        }
        return mContext.getResources().getDrawable(getAppIconRes());
    }

    public Drawable getAppSmallIcon() {
        if (mContext == null) {
            return null;
        }
        return mContext.getResources().getDrawable(getAppSmallIconRes());
    }

    public Drawable getAppLargeIcon() {
        if (mContext == null) {
            return null;
        }
        return mContext.getResources().getDrawable(getAppLargeIconRes());
    }

    public Bitmap getAppIconBitmap() {
        if (mContext == null) {
            return null;
        }
        // decodeResource returns null when the image cannot be decoded.
        return BitmapFactory.decodeResource(mContext.getResources(), getAppIconRes());
    }

    public Bitmap getAppSmallIconBitmap() {
        if (mContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), getAppSmallIconRes());
    }

    public Bitmap getAppLargeIconBitmap() {
        if (mContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), getAppLargeIconRes());
    }

    public int getAppIconRes() {
        int iconRes = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        Log.d("PluginDefaults", "getAppIconRes: 0x" + Integer.toHexString(iconRes));
        return iconRes;
    }

    public int getAppSmallIconRes() {
        int iconRes = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        Log.d("PluginDefaults", "getAppIconRes: 0x" + Integer.toHexString(iconRes));
        return iconRes;
    }

    public int getAppLargeIconRes() {
        int iconRes = getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
        Log.d("PluginDefaults", "getAppIconRes: 0x" + Integer.toHexString(iconRes));
        return iconRes;
    }

    /**
     *
     * @return default title (the app name)
     */
    public String getTitle() {
        if (mContext == null) return "";
        String text = toSS(getString(mContext, "app_name"));
        Log.d("PluginDefaults", "getTitle: " + text);
        return text;
    }

    /**
     *
     * @return localised default OK
     */
    public String getOk() {
        if (mContext == null) return "";

        // android.R.string.ok is the platform's localised label. An "ok" string defined by the app
        // overrides it.
        String defaultText = mContext.getResources().getString(android.R.string.ok);
        // Fall back to a fixed text if the system provides none
        if (defaultText == null || "".equals(defaultText)) {
            defaultText = "OK";
        }
        // Lookup order is the app's "ok" string, then the platform label, then "OK".
        String text = toSS(getString(mContext, "ok", defaultText));
        Log.d("PluginDefaults", "getOk: " + text);
        return text;
    }

    /**
     *
     * @return localised default cancel
     */
    public String getCancel() {
        if (mContext == null) return "";

        String defaultText = mContext.getResources().getString(android.R.string.cancel);
        // Fall back to a fixed text if the system provides none
        if (defaultText == null || "".equals(defaultText)) {
            defaultText = "Cancel";
        }
        // Same order as getOk: the app's "cancel" string, then the platform label, then "Cancel".
        String text = toSS(getString(mContext, "cancel", defaultText));
        Log.d("PluginDefaults", "getCancel: " + text);
        return text;
    }

    private static PluginDefaults mInstance = null;
    private static final String TAG = "PluginDefaults";

    /**
     * Created once per process under the class lock. The first context passed is kept, and later
     * calls ignore their argument.
     */
    public static synchronized PluginDefaults getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PluginDefaults(context);
        }
        return mInstance;
    }
}
