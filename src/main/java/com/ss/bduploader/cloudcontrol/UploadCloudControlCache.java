/*
 * Stores the latest remote settings response as JSON in private SharedPreferences, together with
 * the time in seconds it was saved, and mirrors both in static fields for other code.
 * saveUploadCloudControl writes the JSON and the timestamp and updates the statics.
 * getUploadCloudControl reads them back and refreshes the same statics, so the static setting time
 * reflects whichever of the two ran last.
 */
package com.ss.bduploader.cloudcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonSyntaxException;
import com.ss.bduploader.BDUploadLog;

public final class UploadCloudControlCache {

    private static final String UPLOAD_CLOUD_CONTROL_CACHE = "UPLOAD_CLOUD_CONTROL_CACHE";
    private static final String UPLOAD_CLOUD_CONTROL_SETTING_TIME_CACHE = "UPLOAD_CLOUD_CONTROL_SETTING_TIME_CACHE";
    private static final String TAG = "UploadCloudControlCache";
    private static final String SP_NAME = "UPLOAD_CLOUD_CONTROL_SP";

    /**
     * These fields are shared by all instances and can be read without a Context. They are
     * volatile so that writes made on the background fetch thread are visible to other threads.
     */
    private static volatile long sUploadCloudControlSettingTime;
    private static volatile UploadCloudControlResp sUploadCloudControlResp;

    private static Context sContext;
    private final SharedPreferences mSharedPreferences;

    UploadCloudControlCache(Context context) {
        // Every construction replaces the static context with the caller's application context.
        sContext = context.getApplicationContext();
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static Context getCachedAppContext() {
        return sContext;
    }

    void saveUploadCloudControl(UploadCloudControlResp uploadCloudControlResp) {
        if (uploadCloudControlResp == null) {
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(UPLOAD_CLOUD_CONTROL_CACHE, GsonUtils.toJson(uploadCloudControlResp));
        long settingTime = System.currentTimeMillis() / 1000;
        editor.putLong(UPLOAD_CLOUD_CONTROL_SETTING_TIME_CACHE, settingTime);
        // apply writes asynchronously, so the static fields below are updated right away for
        // readers in this process.
        editor.apply();

        sUploadCloudControlSettingTime = settingTime;
        UploadCloudControlCache.sUploadCloudControlResp = uploadCloudControlResp;
    }

    UploadCloudControlResp getUploadCloudControl() {
        String uploadCloudControlCache = mSharedPreferences.getString(UPLOAD_CLOUD_CONTROL_CACHE, "");
        // A missing timestamp defaults to 0, so the cache counts as valid only if the interval
        // alone exceeds the current time in seconds.
        sUploadCloudControlSettingTime = mSharedPreferences.getLong(UPLOAD_CLOUD_CONTROL_SETTING_TIME_CACHE, 0);
        try {
            UploadCloudControlResp uploadCloudControlResp = GsonUtils.fromJson(uploadCloudControlCache, UploadCloudControlResp.class);
            sUploadCloudControlResp = uploadCloudControlResp;
            return uploadCloudControlResp;
        } catch (JsonSyntaxException error) {
            BDUploadLog.e(TAG,  "getUploadCloudControl error: " + error.getMessage());
            sUploadCloudControlResp = null;
        }
        return null;
    }

    public static UploadCloudControlResp getUploadCloudControlResp() {
        return sUploadCloudControlResp;
    }

    static long getsUploadCloudControlSettingTime() {
        return sUploadCloudControlSettingTime;
    }
}
