/*
 * Static access to one SharedPreferences instance held in mPref, which the first init call sets
 * and later calls leave unchanged. Each getter stores the given default when its key is absent, so
 * the first read persists the default. The typed getters return the default, and the setters do
 * nothing, until init has run. Every write uses commit, which saves synchronously before
 * returning.
 */
package com.landalin.wallpaperslib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Класс обеспечивает взаимодействие с SharedPreferences
 */
public class SharedPreferencesUtil {

    /**
     * Each constant's name is the stored key and its constructor argument is the default written
     * on first read.
     */
    public enum Cmd {
        INIT("null"),;

        private String mDefault;

        Cmd(String str) {
            mDefault = str;
        }

        public String getDefault() {
            return mDefault;
        }

    }

    public static final String NAME = "widget_settings";
    private static SharedPreferences mPref;

    /**
     * For example, the first get(INIT) on an empty file stores "null" under "INIT" and returns
     * "null".
     */
    public static String get(Cmd key) {
        if (!mPref.contains(key.name())) {
            Editor ed = mPref.edit();
            ed.putString(key.toString(), key.getDefault());
            ed.commit();
        }
        return mPref.getString(key.toString(), "null");
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (mPref == null)
            return defValue;
        if (!mPref.contains(key)) {
            Editor ed = mPref.edit();
            ed.putBoolean(key, defValue);
            ed.commit();
        }
        return mPref.getBoolean(key, defValue);
    }

    // Getters
    public static int getInt(String key, int defValue) {
        if (mPref == null)
            return defValue;
        if (!mPref.contains(key)) {
            Editor ed = mPref.edit();

            ed.putInt(key, defValue);
            ed.commit();
        }
        return mPref.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        if (mPref == null) {
            return defValue;
        }
        if (!mPref.contains(key)) {
            Editor ed = mPref.edit();
            ed.putString(key, defValue);
            ed.commit();
        }
        return mPref.getString(key, defValue);
    }

    public static void init(Context context) {
        // Only the first call takes effect and opens the file named NAME.
        if (mPref == null) {
            mPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        }
    }

    /**
     * Lets a caller supply an already opened preferences object, under the same first-call-only
     * rule.
     */
    public static void init(SharedPreferences pref) {
        if (mPref == null) {
            mPref = pref;

        }
    }

    public static void set(SharedPreferencesUtil.Cmd key, String value) {
        if (mPref != null) {
            Editor ed = mPref.edit();
            ed.putString(key.toString(), value);
            ed.commit();
        }
    }

    public static void setBoolean(String key, boolean value) {
        // A null key is skipped along with an uninitialised store.
        if (key != null && mPref != null) {
            Editor ed = mPref.edit();
            ed.putBoolean(key, value);
            ed.commit();
        }
    }

    // Setters
    public static void setInt(String key, int value) {
        if (mPref != null) {
            Editor ed = mPref.edit();
            ed.putInt(key, value);
            ed.commit();
        }
    }

    public static void setString(String key, String value) {
        if (mPref != null) {
            Editor ed = mPref.edit();
            ed.putString(key, value);
            ed.commit();
        }
    }
}
