/*
 * Thin static wrapper over private SharedPreferences files, where each table name selects its own
 * file. Readers return the caller's default when no application context is set yet; writers apply
 * changes asynchronously, except clearTable, which commits synchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpHelper {

    public static SharedPreferences getPreferences(String table) {
        return AppContext.getContext().getSharedPreferences(table, Context.MODE_PRIVATE);
    }
    /**
     * Returning the default when the context is null lets callers read settings before the
     * application context is available; the put methods have no such guard.
     */
    public static int getInt(String table, String key, int def) {
        if (AppContext.getContext() == null) {
            return def;
        }

        return getPreferences(table).getInt(key, def);
    }

    public static long getLong(String table, String key, long def) {
        if (AppContext.getContext() == null) {
            return def;
        }

        return getPreferences(table).getLong(key, def);
    }

    public static float getFloat(String table, String key, float def) {
        if (AppContext.getContext() == null) {
            return def;
        }

        return getPreferences(table).getFloat(key, def);
    }

    public static boolean getBoolean(String table, String key, boolean def) {
        if (AppContext.getContext() == null) {
            return def;
        }
        
        return getPreferences(table).getBoolean(key, def);
    }

    public static String getString(String table, String key, String def) {
        if (AppContext.getContext() == null) {
            return def;
        }
        return getPreferences(table).getString(key, def);
    }


    public static void putBoolean(String table, String key, boolean value) {
        SharedPreferences sp = getPreferences(table);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // apply() returns at once and writes to disk in the background; the new value is visible
        // to readers straight away.
        editor.apply();
        
    }

    public static void putFloat(String table, String key, float value) {
        SharedPreferences sp = getPreferences(table);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.apply();
        
    }

    public static void putLong(String table, String key, long value) {
        SharedPreferences sp = getPreferences(table);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
        
    }

    public static void putInt(String table, String key, int value) {
        SharedPreferences sp = getPreferences(table);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
        
    }

    /**
     * A null value or the literal text "null" is stored as an empty string, so later reads get ""
     * rather than the default.
     */
    public static void putString(String table, String key, String value) {
        if (value == null || TextUtils.equals(value, "null")) {
            value = "";
        }

        AppLog.logDebug("setString() called with: table = " + table + ", key = " + key + ", value = " + value);
        SharedPreferences sp = getPreferences(table);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
        
    }


    /**
     * Removes every key in the table; commit() blocks until the write finishes, unlike the put
     * methods.
     */
    public static void clearTable(String table) {
        SharedPreferences.Editor editor = getPreferences(table).edit();
        editor.clear();
        editor.commit();       
    }


}
