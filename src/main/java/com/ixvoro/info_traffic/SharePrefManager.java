/*
 * Static helpers that write and read boolean flags such as PRIVACY in the default
 * SharedPreferences. The constructor instead fills the static preferences and editor fields with a
 * file named after the package, which the static methods do not use.
 */
package com.ixvoro.info_traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePrefManager {

    public static final String PRIVACY = "PRIVACY";

    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;


    public SharePrefManager(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void setPrefBoolean(Context mContext, String key, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // apply() updates memory at once and writes to disk in the background.
        edit.putBoolean(key, value).apply();
    }

    public static boolean getPrefBoolean(Context mContext, String key, boolean mDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean(key, mDefault);
    }

}
