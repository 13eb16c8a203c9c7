/*
 * Static helpers over one SharedPreferences file, using each Name constant's text as its key, so
 * renaming a constant loses its stored value. putInt uses apply, so the value is visible at once
 * and written to disk later.
 */
package io.qualetor.otgcamera.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings of the OTG camera screens, kept in SharedPreferences under their names.
 */
public class GlobalSettings {
    public enum Name {PhotoNumber, RecordNumber, Hospital, HospitalUnit}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, Name name, int defaultValue) {
        return preferences(context).getInt(name.name(), defaultValue);
    }

    public static void putInt(Context context, Name name, int value) {
        preferences(context).edit().putInt(name.name(), value).apply();
    }

    public static String getString(Context context, Name name, String defaultValue) {
        return preferences(context).getString(name.name(), defaultValue);
    }
}
