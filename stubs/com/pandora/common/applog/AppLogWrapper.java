// Stand-in for the app SDK's analytics accessor (com.pandora.common.applog.AppLogWrapper), which
// no registry serves: one process-wide instance that keeps the custom header fields it is given
// and logs each change under the tag "AppLog".
package com.pandora.common.applog;

import android.util.Log;

import com.bytedance.applog.IAppLogInstance;

import java.util.HashMap;

public class AppLogWrapper {
    private static final IAppLogInstance INSTANCE = new IAppLogInstance() {
        private final HashMap<String, Object> header = new HashMap<>();

        @Override
        public synchronized void setHeaderInfo(HashMap<String, Object> headers) {
            header.putAll(headers);
            Log.i("AppLog", "setHeaderInfo " + headers + ", header now " + header);
        }
    };

    public static IAppLogInstance getAppLogInstance() {
        return INSTANCE;
    }
}
