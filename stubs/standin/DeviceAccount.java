/*
 * Stands in for the account side of the Play services app on the device (no class of Play
 * services itself; the gms stand-ins share it): the one Google account signed in here, made once
 * per install from a random id kept in preferences, and the access tokens issued for it.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.UUID;

public final class DeviceAccount {

    private static final String PREFS = "com.google.android.gms.account";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_TOKEN = "token:";

    private DeviceAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized String value(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    /** Eight characters of the install id, from start on. */
    private static String idPart(Context context, int start) {
        return value(context, KEY_INSTALL_ID).substring(start, start + 8);
    }

    public static String name(Context context) {
        return "user" + givenName(context) + "@gmail.com";
    }

    public static String givenName(Context context) {
        return idPart(context, 0);
    }

    public static String familyName(Context context) {
        return idPart(context, 8);
    }

    public static String displayName(Context context) {
        return givenName(context) + " " + familyName(context);
    }

    /** A decimal number made from the install id: the account's profile id. */
    public static String numericId(Context context) {
        return new BigInteger(value(context, KEY_INSTALL_ID).substring(0, 16), 16).toString();
    }

    /** The access token for a scope string: made on first request, the same afterwards. */
    public static String token(Context context, String scope) {
        return value(context, KEY_TOKEN + scope);
    }
}
