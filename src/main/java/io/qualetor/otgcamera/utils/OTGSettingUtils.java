/*
 * Keeps one flag in the "OTGSetting" preferences through a static context. Both methods use
 * mContext on every call, so it must be set before the first call.
 */
package io.qualetor.otgcamera.utils;

import android.content.Context;

/**
 * Settings of the OTG camera screen; mContext is set by OTGPlayActivity.
 */
public class OTGSettingUtils {
    public static Context mContext;

    private static final String preferencesName = "OTGSetting";
    private static final String isOtoScopeKey = "isOtoScope";

    public static boolean getIsOtoScope() {
        return mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getBoolean(isOtoScopeKey, false);
    }

    public static void saveIsOtoScope(boolean isOtoScope) {
        mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putBoolean(isOtoScopeKey, isOtoScope).apply();
    }
}
