/*
 * Holds the parameters of one remote settings request from the uploader SDK and turns them into a
 * query map. Device brand, model, OS release and API level are read from android.os.Build when the
 * object is created. App identity, region, device and user ids, channel and the last fetch time
 * come in through setters. getQuery gathers every field under its query key; null values stay in
 * the map and are dropped later, when UploadCloudControl builds the URL.
 */
package com.ss.bduploader.cloudcontrol;

import android.content.Context;
import android.os.Build;

import com.ss.bduploader.BDUploadLog;

import java.util.HashMap;
import java.util.Map;

public class CloudControlReq {
    /**
     * 分区 产品利用 分区控制地域
     */
    private String appRegion = "china";
    private String appId;
    private String appName;
    private String appVersion;
    // 手机品牌
    private String deviceBrand = getSystemDeviceBrand();
    // 手机型号
    private String deviceType = getSystemModel();
    // 手机系统版本
    private String osApi = getSystemVersion();

    // 上次拉取的时间
    private long settingsTime = 0;

    // sdk完整版本号
    private final String sdkVersion;

    /**
     * API level as a decimal string, for example SDK_INT 33 gives "33". It is fixed at
     * construction and has no setter.
     */
    private final String osVersion = getOSSDKVersion();

    private final String hostAbi = "64";

    private String deviceId;
    private String userId;
    private String extra;

    private String channel;

    public CloudControlReq() {
        // sdkVersion is final and comes from the constant in getUploadSDKVersion, so every request
        // carries the same SDK version string.
        sdkVersion = getUploadSDKVersion();
    }

    private static String getOSSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    static String getSystemDeviceBrand() {
        return Build.BRAND;
    }

    static String getSystemModel() {
        return Build.MODEL;
    }

    static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsName() {
        return "android";
    }

    public void setAppRegion(String appRegion) {
        this.appRegion = appRegion;
    }

    public String getAppRegion() {
        return appRegion;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOsApi() {
        return osApi;
    }

    public void setOsApi(String osApi) {
        this.osApi = osApi;
    }

    /**
     * Last saved fetch time in seconds, sent as settings_time. It is 0 until the caller sets it
     * from the cache.
     */
    public long getSettingsTime() {
        return settingsTime;
    }

    public void setSettingsTime(long settingsTime) {
        this.settingsTime = settingsTime;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getHostAbi() {
        return "64";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * 版本号
     */
    public static synchronized String getVersionName(Context context) {
        // Looks up this app's own package through PackageManager. Any failure is logged and
        // returned as null rather than thrown.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            BDUploadLog.e( "", "e");
        }
        return null;
    }

    public Map<String, ?> getQuery() {
        // The map keeps null values for unset fields such as device_id or user_id; mayAppendParams
        // skips them. HashMap iteration order is unspecified, so the order of the query parameters
        // is not fixed.
        Map<String, Object> map = new HashMap<>(12, 1f);
        map.put("os", getOsName());
        map.put("app_version", getAppVersion());
        map.put("sdk_version", getSdkVersion());
        map.put("aid", getAppId());
        map.put("os_version", getOsVersion());
        map.put("device_platform", "android");
        map.put("app_name", getAppName());
        map.put("device_brand", getDeviceBrand());
        map.put("device_type", getDeviceType());
        map.put("os_api", getOsApi());
        // The long is boxed here and later written with String.valueOf, so 0 becomes
        // settings_time=0.
        map.put("settings_time", getSettingsTime());
        map.put("host_abi", getHostAbi());
        map.put("device_id", deviceId);
        map.put("user_id", userId);
        map.put("extra", extra);
        map.put("channel", getChannel());
        return map;
    }

    /**
     * 获取SDK完整版本号
     *
     * @return SDK版本号
     */
    private static String getUploadSDKVersion() {
        // Fixed string reported as sdk_version. Changing it changes what every settings request
        // sends.
        return "3.0.3.245-tob";
    }
}
