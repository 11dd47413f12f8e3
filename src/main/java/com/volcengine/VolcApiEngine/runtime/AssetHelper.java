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
            // The task is not started here; the caller must call start.
            return new BitmapTask(resourceUri);
        }
        return null;
    }

    public static String tryResolveReactImageResourceUri(Object object) {
        try {
            // Tries org.json first, then fastjson. A wrong type or missing "uri" falls through,
            // and null means neither worked.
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

    public static class BitmapTask {
        private final String uri;
        private Callback cb;
        private Bitmap bitmap;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        void setCallback(Callback callback) {
            // If the bitmap is already loaded, the callback runs at once and is not stored.
            if (this.bitmap != null) {
                callback.onResult(null, bitmap);
                return;
            }
            cb = callback;
        }

        void start() {
            // Each start spawns a new thread; callbacks run on that background thread.
            new Thread(() -> {
                try {
                    Bitmap bitmap;
                    // The "http" prefix also matches https URIs.
                    if (uri.startsWith("http")) {
                        URL url = new URL(uri);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream input = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);
                    } else if (uri.startsWith("file")) {
                        String filepath = uri.substring("file".length() + 3);
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(filepath));
                    } else {
                        // Anything else is read as a plain file path.
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(uri));
                    }
                    this.bitmap = bitmap;
                    if (cb != null) {
                        // decodeStream returns null for data it cannot decode, which is delivered
                        // here as a success with a null bitmap.
                        cb.onResult(null, bitmap);
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onResult(e, null);
                    }
                }
            }).start();
        }
    }
}
