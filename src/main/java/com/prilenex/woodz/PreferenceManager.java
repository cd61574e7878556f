package com.prilenex.woodz;

import android.content.Context;

public class PreferenceManager {
    /** The app's stored string for key, or "" when none is stored. */
    public static String getString(Context context, String key) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
