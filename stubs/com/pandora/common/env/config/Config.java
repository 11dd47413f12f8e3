// Stand-in for the app SDK's configuration (com.pandora.common.env.config.Config), which no
// registry serves: the members that the uploader's settings loader reads, filled by the caller.
package com.pandora.common.env.config;

import android.content.Context;

public class Config {
    public LogConfig logConfig;
    private Context applicationContext;
    private String appName;
    private String appID;
    private String appVersion;
    private String appRegion;
    private String appChannel;
    private boolean imageXUploadCloudControlBoe;

    public Config(Context context, String appName, String appID, String appVersion, String appRegion,
                  String appChannel, boolean imageXUploadCloudControlBoe, LogConfig logConfig) {
        this.applicationContext = context.getApplicationContext();
        this.appName = appName;
        this.appID = appID;
        this.appVersion = appVersion;
        this.appRegion = appRegion;
        this.appChannel = appChannel;
        this.imageXUploadCloudControlBoe = imageXUploadCloudControlBoe;
        this.logConfig = logConfig;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppID() {
        return appID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppRegion() {
        return appRegion;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public boolean getImageXUploadCloudControlBoe() {
        return imageXUploadCloudControlBoe;
    }

    /** The log settings of the app SDK; the uploader reads only the device id. */
    public static class LogConfig {
        private final String deviceID;

        public LogConfig(String deviceID) {
            this.deviceID = deviceID;
        }

        public String getDeviceID() {
            return deviceID;
        }
    }
}
