/*
 * Connects Flutter to a VolcApiEngine over the "com.volcengine.hybrid_runtime" MethodChannel.
 * onAttachedToEngine must run first: it creates the channel, the engine and the registered
 * "ApplicationContext" variable. A "callApi" request carries a JSON string that is passed to the
 * engine, and the engine's return value is sent back as the reply. The one exception is
 * setTrackCustomHeader: those calls are handled here by copying their headers onto the AppLog
 * instance. Events from the engine reach OnEvent and are pushed to Dart as "onEvent" calls until
 * the plugin is detached.
 */
package com.volcengine.bd_file_upload;

import com.bytedance.applog.IAppLogInstance;
import com.pandora.common.applog.AppLogWrapper;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BdFileUploadPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, IEventReceiver {
    private static final String Tag = "BdFileUploadPlugin";
    private VolcApiEngine apiEngine;

    /** The MethodChannel that handles the communication between Flutter and native Android
     *
     * This local reference serves to register the plugin with the Flutter Engine and unregister it
     * when the plugin is detached from the Flutter Engine
     */
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.volcengine.hybrid_runtime");
        channel.setMethodCallHandler(this);
        // Passing this as the receiver routes the engine's events into OnEvent.
        apiEngine = new VolcApiEngine(flutterPluginBinding.getApplicationContext(), this);
        // This has to follow the engine's construction because it reads apiEngine.msgClient.
        NativeVariableManager.init(apiEngine.msgClient, flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "callApi":
                String apiCallJson = call.argument("params");
                // A cheap substring test means only payloads that mention the method name are
                // parsed here.
                if (apiCallJson != null && apiCallJson.contains("setTrackCustomHeader")) {
                    try {
                        JSONObject root = new JSONObject(apiCallJson);
                        String methodName = root.optString("methodName", null);
                        // If the text appears but methodName differs, for example inside an
                        // argument, the request falls through to the engine.
                        if ("setTrackCustomHeader".equals(methodName)) {
                            JSONArray args = root.optJSONArray("args");
                            if (args != null && args.length() > 0) {
                                JSONObject arg0 = args.getJSONObject(0);
                                String appId = arg0.optString("appId", null);
                                if (appId != null && !appId.isEmpty()) {
                                    try {
                                        final IAppLogInstance appLogInstance = AppLogWrapper.getAppLogInstance();
                                        if (appLogInstance != null) {
                                            JSONObject headersObj = arg0.optJSONObject("headers");
                                            if (headersObj != null) {
                                                HashMap<String, Object> headers = new HashMap<>();
                                                JSONArray names = headersObj.names();
                                                // An empty headers object has no names, so
                                                // setHeaderInfo is skipped.
                                                if (names != null) {
                                                    for (int i = 0; i < names.length(); i++) {
                                                        String key = names.getString(i);
                                                        headers.put(key, headersObj.getString(key));
                                                    }
                                                    appLogInstance.setHeaderInfo(headers);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        android.util.Log.w(Tag, "Failed to set headers using AppLogWrapper: " + e.getMessage(), e);
                                    }
                                } else {
                                    android.util.Log.w(Tag, "AppId is null or empty");
                                }
                            } else {
                                android.util.Log.w(Tag, "Args array is empty or null");
                            }
                            // Whenever methodName matches, the reply is a null success, even if
                            // appId was missing or setting the headers failed, and the engine
                            // never sees the call.
                            result.success(null);
                            return;
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged, and control falls through so the engine
                        // still receives the raw JSON.
                        android.util.Log.e(Tag, "Error parsing setTrackCustomHeader params: " + e.getMessage(), e);
                    }
                }
                try {
                    // apiCallJson is passed as is, even when the "params" argument was absent and
                    // it is null. Any exception becomes a CALL_API_ERROR reply.
                    result.success(apiEngine.callApi(apiCallJson));
                } catch (Exception e) {
                    result.error("CALL_API_ERROR", e.getMessage(), null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
    @Override
    public void OnEvent(String event, String data) {
        // After onDetachedFromEngine sets channel to null, events are dropped silently.
        if (channel != null) {
            Map<String,String> map = new HashMap<>();
            map.put("event", event);
            map.put("data", data);
            channel.invokeMethod("onEvent", map);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
