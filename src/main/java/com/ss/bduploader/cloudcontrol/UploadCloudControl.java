/*
 * Decides whether the uploader's cached remote settings are still fresh and, if not, requests new
 * ones in the background. loadCloudControl reads the stored response through
 * UploadCloudControlCache, which also refreshes the static last-fetch time, then checks that time
 * against the interval the cached settings carry. When the cache is missing, not marked "ok" or
 * expired, fetchFromNet builds a CloudControlReq from the Config, turns it into a region-specific
 * URL with encoded query parameters and passes it to NetworkKit.fetch. A well-formed reply is
 * written back to the cache, which stamps a new fetch time.
 */
package com.ss.bduploader.cloudcontrol;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pandora.common.env.config.Config;
import com.ss.bduploader.BDUploadLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class UploadCloudControl {
    private static final String TAG = "ImageXUploadCloudControl";
    private static final String BASE_URL_CN = "https://settings-cn.example";
    private static final String BASE_URL_SINGAPORE = "https://settings-sg.example";
    private static final String BASE_URL_BOE = "https://settings-boe.example";
    private static final String PULL_CLOUD_CONFIG = "/app/monitor/settings";
    private static final String BOE_STR = "BOE";

    private UploadCloudControl() {
    }

    static UploadCloudControl getInstance() {
        return UploadCloudControlHolder.INSTANCE;
    }

    public static void loadCloudControl(Config config) {
        if (config == null) {
            return;
        }
        // This call must come before the validity check, because loading also sets the static
        // setting time that isCacheValid reads.
        UploadCloudControlResp resp = loadFromSP(config.getApplicationContext());
        // The cache counts only when msg equals "ok" (ignoring case) and both data and general
        // settings exist. Any missing piece forces a network fetch.
        if (resp != null && ("ok".equalsIgnoreCase(resp.getMsg())) && (resp.getData() != null)
                && (resp.getData().getGeneralSettings() != null) && UploadCloudControl.isCacheValid(UploadCloudControlCache
                .getsUploadCloudControlSettingTime(), resp.getData()
                .getGeneralSettings().getFetchSettingsInterval())) {
            return;
        }
        BDUploadLog.d("ttmn", "ImageXUploadCloudControl fetchFromNet: start");
        // Returns at once; the request runs on a new thread started by NetworkKit.fetch, and so
        // does the callback below.
        fetchFromNet(config);
    }


    private static void fetchFromNet(final Config config) {
        final CloudControlReq cloudControlReq = getCloudControlReq(config);
        final String url = concatUrl(getUploadCloudControlUrl(cloudControlReq.getAppRegion()), cloudControlReq);
        NetworkKit.fetch(Uri.parse(url), new NetworkKit.Callback() {
            @Override
            public void onResponse(InputStream inputStream) throws IOException {
                StringBuilder sb = new StringBuilder();
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                int chr;
                while ((chr = reader.read()) > 0) {
                    sb.append((char) chr);
                }
                String result = sb.toString();
                UploadCloudControlResp response = null;
                try {
                    // A parse error is logged and leaves response null, so a malformed body is
                    // never saved.
                    response = GsonUtils.fromJson(result, UploadCloudControlResp.class);
                } catch (Exception e) {
                    BDUploadLog.d("ttmn", "ImageXUploadCloudControl cloud fetchFromNet exception : "
                             + e.getMessage());
                }
                BDUploadLog.d("ttmn", "ImageXUploadCloudControl cloud fetchFromNet UploadCloudControlResp : "
                         + (response != null ? response.toString() : "null"));
                // The reply must pass the same checks loadCloudControl applies to the cache, so
                // every entry written here has general settings.
                if (response != null && ("ok".equalsIgnoreCase(response.getMsg())) && (response.getData() != null)
                        && (response.getData().getGeneralSettings() != null)) {
                    UploadCloudControlCache uploadCloudControlCache = new UploadCloudControlCache(config.getApplicationContext());
                    uploadCloudControlCache.saveUploadCloudControl(response);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Network and HTTP errors are only logged. The existing cache stays as it was and
                // no retry is scheduled.
                BDUploadLog.d("ttmn", "ImageXUploadCloudControl cloud fetchFromNet onFailure : " +
                        e.getMessage());
            }
        });
    }

    private static CloudControlReq getCloudControlReq(Config config) {
        CloudControlReq cloudControlReq = new CloudControlReq();
        cloudControlReq.setAppName(config.getAppName());
        cloudControlReq.setAppId(config.getAppID());
        cloudControlReq.setAppVersion(config.getAppVersion());
        // Sends the last fetch time the cache holds in its static field; this is 0 if nothing has
        // been loaded or saved in this process yet.
        cloudControlReq.setSettingsTime(UploadCloudControlCache.getsUploadCloudControlSettingTime());

        // Region precedence: the BOE flag wins, then a non-empty configured region, and otherwise
        // "china".
        if (config.getImageXUploadCloudControlBoe()) {
            cloudControlReq.setAppRegion(BOE_STR);
        } else if (!TextUtils.isEmpty(config.getAppRegion())) {
            cloudControlReq.setAppRegion(config.getAppRegion());
        } else {
            cloudControlReq.setAppRegion("china");
        }

        // The device id is set only when the log config provides one. Otherwise it stays null and
        // is left out of the URL.
        if (config.logConfig != null && config.logConfig.getDeviceID() != null) {
            cloudControlReq.setDeviceId(config.logConfig.getDeviceID());
        }
        cloudControlReq.setChannel(config.getAppChannel());
        return cloudControlReq;
    }

    private static String concatUrl(String configUrl, CloudControlReq req) {
        // The result is the base URL, then "/app/monitor/settings", then the query string, for
        // example "?os=android&aid=…" in map iteration order.
        return configUrl + PULL_CLOUD_CONFIG + mayAppendParams(req.getQuery());
    }

    private static String mayAppendParams(Map<String, ?> map) {
        // An empty map, or one whose values are all null, yields just "?".
        StringBuilder stringBuilder = new StringBuilder("?");
        int i = 0;
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                // values such as the device model may contain spaces or reserved characters
                String value = Uri.encode(String.valueOf(entry.getValue()));
                // i counts the pairs already appended, so the first non-null entry gets no "&"
                // even when null entries came before it. For example, {aid=null, os=android} gives
                // "?os=android".
                if (i == 0) {
                    stringBuilder.append(entry.getKey()).append("=").append(value);
                } else {
                    stringBuilder.append("&").append(entry.getKey()).append("=").append(value);
                }
                i++;
            }
        }
        return stringBuilder.toString();
    }

    private static String getUploadCloudControlUrl(String region) {
        // The system property bduploader.settings.base_url, when set, points every region at that base URL.
        String baseUrl = System.getProperty("bduploader.settings.base_url");
        // A set property is returned as it is, whatever the region.
        if (baseUrl != null) return baseUrl;
        // 0、中国
        if ("china".equalsIgnoreCase(region)) {
            return BASE_URL_CN;
        }
        //1、新加坡
        if ("singapore".equalsIgnoreCase(region)) {
            return BASE_URL_SINGAPORE;
        }
        //2、BOE
        if (BOE_STR.equalsIgnoreCase(region)) {
            return BASE_URL_BOE;
        }
        // Matching ignores case, so "Singapore" selects the Singapore host. A null or unknown
        // region falls back to the China host.
        return BASE_URL_CN;
    }

    private static boolean isCacheValid(Long fetchSettingTime, Integer fetchSettingsInterval) {
        BDUploadLog.d("ttmn", "ImageXUploadCloudControl isCacheValid ：" +
                "fetchSettingTime" + fetchSettingTime + ",fetchSettingsInterval = " + fetchSettingsInterval);
        boolean isCacheValid = false;
        // A null time or interval means the cache is treated as expired.
        if (fetchSettingTime == null || fetchSettingsInterval == null) {
            return false;
        }
        // The interval is added to a timestamp in seconds. For example, saved at 1000 with an
        // interval of 3600, the cache is valid while the current time in seconds is below 4600.
        isCacheValid = (fetchSettingTime + fetchSettingsInterval) > (System.currentTimeMillis() / 1000);
        BDUploadLog.d("ttmn", "ImageXUploadCloudControl isCacheValid = " + isCacheValid);
        return isCacheValid;
    }

    private static UploadCloudControlResp loadFromSP(Context context) {
        // Each call creates a new cache object; the state that outlives it sits in the cache's
        // static fields.
        UploadCloudControlCache uploadCloudControlCache = new UploadCloudControlCache(context);
        return uploadCloudControlCache.getUploadCloudControl();
    }

    static class UploadCloudControlHolder {
        private static final UploadCloudControl INSTANCE = new UploadCloudControl();
    }
}
