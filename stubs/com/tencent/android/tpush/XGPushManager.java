// Stands in for the push SDK's (com.tencent.android.tpush) manager, whose push service can't be
// had: registerPush gives this device a token (a new random one the first time, the kept one
// afterwards), keeps it in the app's SharedPreferences and reports it through onSuccess, on the
// calling thread.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            XGPushConfig.setToken(context, token);
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }
}
