/*
 * Turns an image resource object with a "uri" field into a BitmapTask that decodes a Bitmap on its
 * own background thread. The image comes from an http(s) URL, a file URI or a plain file path.
 * setCallback and the loading thread share the task's fields under its monitor, so start and
 * setCallback may be called in either order. The result is handed to the callback exactly once.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AssetHelper {

    // react native platform image resource object
    // {
    //      uri: "xxx"
    // }
    public static BitmapTask tryResolveReactImageResource(Object object) {
        String resourceUri = tryResolveReactImageResourceUri(object);
        if (resourceUri != null) {
            return new BitmapTask(resourceUri);
        }
        return null;
    }

    /**
     * Tries the object as an org.json object first, then as a fastjson one. Wrong types and lookup
     * errors are only logged, and null comes back if both attempts throw.
     */
    public static String tryResolveReactImageResourceUri(Object object) {
        try {
            return ((JSONObject) object).getString("uri");
        } catch (Exception e) {
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e.getMessage());
        }
        try {
            return ((com.alibaba.fastjson.JSONObject) object).getString("uri");
        } catch (Exception ex) {
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", ex.getMessage());
            return null;
        }
    }

    public interface Callback {
        void onResult(Exception exception, Bitmap bitmap);
    }

    /**
     * uri is fixed, while cb, bitmap, error and done are read and written only while holding this
     * task's monitor.
     */
    public static class BitmapTask {
        private final String uri;
        private Callback cb;
        private Bitmap bitmap;
        private Exception error;
        private boolean done;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        synchronized void setCallback(Callback callback) {
            // If loading has already ended, the callback runs at once and is not stored.
            if (done) {
                callback.onResult(error, bitmap);
                return;
            }
            cb = callback;
        }

        void start() {
            // Each start call spawns a new thread, so calling it twice loads the image twice.
            new Thread(() -> {
                try {
                    Bitmap bitmap;
                    // Matches both http and https URLs.
                    if (uri.startsWith("http")) {
                        URL url = new URL(uri);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        try (InputStream input = conn.getInputStream()) {
                            // decodeStream returns null for data it cannot decode, and that null
                            // reaches the callback as a success with no error.
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            conn.disconnect();
                        }
                    } else if (uri.startsWith("file")) {
                        String filepath = uri.substring("file".length() + 3);
                        try (InputStream input = new FileInputStream(filepath)) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                    } else {
                        // Any other string is opened as a plain local file path.
                        try (InputStream input = new FileInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                    }
                    // The result and the callback change together with setCallback's check, so a
                    // callback set while loading ends is called once.
                    synchronized (this) {
                        this.bitmap = bitmap;
                        done = true;
                        if (cb != null) {
                            cb.onResult(null, bitmap);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or an unreadable file, is stored so a
                    // callback set later still receives it.
                    synchronized (this) {
                        error = e;
                        done = true;
                        if (cb != null) {
                            cb.onResult(e, null);
                        }
                    }
                }
            }).start();
        }
    }
}
