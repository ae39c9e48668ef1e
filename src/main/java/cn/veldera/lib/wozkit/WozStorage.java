/*
 * Wrapper over the private shared preferences file named "WozStorage", holding the token, its
 * expiry and a device-info flag under the key constants. Each of() call makes a new wrapper, but
 * Android hands back the same preferences object for the same file name. Reads fall back to null,
 * 0 or false when a key is missing. Reading a key with a getter of another type throws
 * ClassCastException.
 */
package cn.veldera.lib.wozkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store in the app's private shared preferences.
 */
public class WozStorage {
    public static final String Key_Token = "woz_token";
    public static final String Key_TokenExpireKey = "woz_token_expire";
    public static final String Key_IsPushDeviceInfo = "woz_is_push_device_info";

    private final SharedPreferences preferences;

    private WozStorage(Context context) {
        preferences = context.getSharedPreferences("WozStorage", Context.MODE_PRIVATE);
    }

    public static WozStorage of(Context context) {
        return new WozStorage(context);
    }

    public void put(String key, String value) {
        // commit() writes synchronously and returns only after the disk write; its success flag is
        // discarded.
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getAsString(String key) {
        return getAsString(key, null);
    }

    public String getAsString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public long getAsLong(String key) {
        return getAsLong(key, 0L);
    }

    public long getAsLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getAsBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
