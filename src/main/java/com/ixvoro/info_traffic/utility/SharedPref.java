/*
 * Stores boolean flags, keyed by the constants below, in one private SharedPreferences file named
 * after the app package, with all access going through one shared static instance.
 */
package com.ixvoro.info_traffic.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private static SharedPreferences mSharedPref;
    public static final String A_1= "A_1";
    public static final String A_3= "A_3";
    public static final String A_4= "A_4";
    public static final String A_7= "A_7";
    public static final String A_13= "A_13";
    public static final String A_6= "A_6";
    public static final String FUEL_PRICE= "FUEL_PRICE";
    public static final String POLICE_INFO= "POLICE_INFO";
    public static final String BYPASS= "BYPASS";

    private SharedPref() {
    }

    public static void init(Context context) {
        // init must run before getSavedValue or saveValue, since both read this field; repeat
        // calls keep the first instance.
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getSavedValue(String key, boolean value) {
        return mSharedPref.getBoolean(key, value);
    }

    public static void saveValue(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }
}
