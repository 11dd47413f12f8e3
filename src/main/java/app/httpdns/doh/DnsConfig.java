/*
 * Holds the process-wide DNS service settings: the refresh interval, the request timeout, the
 * retry count, and the main and backup server domain lists. applyConfig parses a JSON payload and
 * accepts it only when its "ts" version differs from the last one applied. It then updates the
 * interval and, through loadDomains, the domain lists, recording in mainSource and backupSource
 * where each list came from. The lists are copy-on-write and the counters atomic, so readers on
 * other threads see whole values without locking.
 */
package app.httpdns.doh;

import android.text.TextUtils;

import com.bytedancehttpdns.httpdns.HttpDns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsConfig {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    public static volatile DnsConfig instance;

    public static DnsConfig getInstance() {
        if (instance == null) {
            // The lock is the HttpDns class object, so this creation is serialized with any other
            // code that locks that class.
            synchronized (HttpDns.class) {
                if (instance == null) {
                    instance = new DnsConfig();
                }
            }
        }

        return instance;
    }

    public final AtomicInteger updateIntervalMinutes = new AtomicInteger(30);
    public final AtomicLong lastVersion = new AtomicLong(0L);
    public final CopyOnWriteArrayList<String> mainDomains = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<String> backupDomains = new CopyOnWriteArrayList<>();
    public final AtomicInteger timeoutSeconds = new AtomicInteger(15);
    public final AtomicInteger retryCount = new AtomicInteger(0);

    public enum ConfigSource {
        DEFAULT, SVCMETA, USER
    }

    public ConfigSource mainSource;
    public ConfigSource backupSource;

    /**
     * Seeds one main domain and four backup addresses, both tagged DEFAULT until a remote config
     * replaces them.
     */
    public DnsConfig() {
        this.mainDomains.add("httpdns.volcengineapi.com");
        this.backupDomains.add("101.36.166.16");
        this.backupDomains.add("101.36.166.17");
        this.backupDomains.add("101.36.166.18");
        this.backupDomains.add("101.36.166.19");
        this.mainSource = this.backupSource = ConfigSource.DEFAULT;
    }

    /**
     * Reads the string array under key and skips empty strings. The target list is replaced only
     * when at least one entry remains, so a missing key, a non-array value or ["", ""] keeps the
     * current list and its source unchanged.
     */
    public final void loadDomains(List<String> domains, String key, JSONObject json, boolean main) {
        JSONArray array = json.optJSONArray(key);
        ArrayList<String> list = new ArrayList<>();
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); ++i) {
            String element = array.optString(i);
            if (!TextUtils.isEmpty(element)) {
                list.add(element);
            }
        }

        if (!list.isEmpty()) {
            domains.clear();
            domains.addAll(list);
            if (main) {
                this.mainSource = ConfigSource.SVCMETA;
            } else {
                this.backupSource = ConfigSource.SVCMETA;
            }
        }
    }

    /**
     * Example: the default 15 seconds gives 15000.
     */
    public int getTimeoutMillis() {
        return this.timeoutSeconds.get() * 1000;
    }

    /**
     * Returns false for null or empty input, and throws JSONException if the text is not a JSON
     * object.
     */
    public boolean applyConfig(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        JSONObject obj = new JSONObject(json);
        long version = obj.optLong("ts", -1L);
        // A missing "ts", or one equal to lastVersion, rejects the whole payload; applying ts 100
        // twice returns true, then false.
        if (version != -1L && version != this.lastVersion.get()) {
            // The version is recorded before the other fields are read, so a payload holding only
            // "ts" still counts as applied.
            this.lastVersion.set(version);
            int interval = obj.optInt("update_interval_min", -1);
            // A zero, negative or absent interval keeps the current value.
            if (interval > 0) {
                this.updateIntervalMinutes.set(interval);
            }

            JSONObject svcMetaJson = obj.optJSONObject("svc_meta");
            if (svcMetaJson != null) {
                this.loadDomains(this.mainDomains, "main_domains", svcMetaJson, true);
                // Backup domains are loaded only when the extended format is off.
                if (!HttpDns.getService().isExtendedFormat()) {
                    this.loadDomains(this.backupDomains, "backup_domains", svcMetaJson, false);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
