// Stands in for the push SDK's (com.tencent.android.tpush) configuration. The vendor-channel and
// debug settings are read back by nothing here and do nothing; getToken answers the token that
// XGPushManager.registerPush gave this device and kept in the app's SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
    private static final String PREFS = "tpush";
    private static final String TOKEN = "token";

    public static void enableDebug(Context context, boolean debug) {
    }

    public static void setOppoPushAppId(Context context, String appId) {
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void setMzPushAppId(Context context, String appId) {
    }

    public static void setMzPushAppKey(Context context, String appKey) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }

    /** The device's push token, or null before registration. */
    public static String getToken(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    static void setToken(Context context, String token) {
        prefs(context).edit().putString(TOKEN, token).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
