package com.volcengine.VolcApiEngine;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

/**
 * Entry point of the runtime: decodes a call's JSON and answers the Spec.Return JSON.
 */
public class VolcApiEngine {
    public final MessageConsumer msgClient;

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        msgClient = new MessageConsumer(receiver);
    }

    public String callApi(String json) {
        return msgClient.handleApiCall(Spec.CallParams.fromMap(JSON.parseObject(json)));
    }

    public interface CallApiCallback {
        void onReturn(Spec.Return ret);
    }
}
