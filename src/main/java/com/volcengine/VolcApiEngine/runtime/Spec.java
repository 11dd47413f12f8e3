/*
 * Defines the shared call vocabulary: string constants for argument tags, call outcomes and call
 * kinds, plus small data classes. The Arg* wrappers carry a public `_type` tag next to an id or a
 * Base64 value, so a serialized argument shows what kind it is. CallParams is built either from a
 * decoded map or directly for event emission. Return holds a status and a message, and its JSON
 * form is produced by JsonHelper. Every factory and constructor logs through one shared
 * VolcLogger.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class Spec {
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * These values are the tags written into the `_type` field of the wrapper classes below, so a
     * serialized argument can be told apart from a plain value.
     */
    public static class ARG_TYPE {
        public static final String CALLBACK = "callback";
        public static final String BASE64 = "base64";
        public static final String ASSET = "asset";
        public static final String ENUM = "enum";
        public static final String INSTANCE = "instance";
        public static final String VARIABLE = "variable";
    }

    public static class API_CALL_STATUS {
        public static final String FAILED = "failed";
        public static final String SUCCESS = "success";
        public static final String NOT_IMPLEMENTED = "not_implemented";
    }

    public static class CALL_TYPE {
        public static final String DESTROY_INSTANCE = "destroy_instance";
        public static final String INSTANCE_EVENT_ADD = "instance_event_add";
        public static final String INSTANCE_EVENT_REMOVE = "instance_event_remove";
        public static final String INSTANCE_EVENT_EMIT = "instance_event_emit";
        public static final String INSTANCE_EVENT_RESULT = "instance_event_result";

        public static final String INSTANCE_MEMBER_GET = "instance_member_get";
        public static final String INSTANCE_MEMBER_SET = "instance_member_set";
        public static final String INSTANCE_METHOD_CALL = "instance_method_invoke";
        public static final String NEW_INSTANCE = "new_instance";
        public static final String PLAIN_API_CALL = "plain_api_call";
        public static final String VAR_GETTER = "var_get";

    }

    public enum InstanceType {
        AUTOMATIC, MANUAL
    }

    public static class ArgInstance {
        /**
         * This is an instance field fixed to "instance" on every object, and it is public so it is
         * serialized next to `_instanceId`.
         */
        public final String _type = ARG_TYPE.INSTANCE;
        public final String _instanceId;

        static ArgInstance fromId(String id) {
            logger.debug("[ArgInstance] Creating instance from ID: %s", id);
            return new ArgInstance(id);
        }

        public ArgInstance(String id) {
            this._instanceId = id;
            logger.debug("[ArgInstance] Created new instance with ID: %s", id);
        }
    }

    public static class ArgCallback {
        public final String _type = ARG_TYPE.CALLBACK;
        public final String _callbackId;

        public ArgCallback(String id) {
            this._callbackId = id;
        }
    }

    public static class ArgBuffer {
        public final String _type = ARG_TYPE.BASE64;
        public final String _value;

        /**
         * The bytes are read from the buffer's position to its limit, which moves the caller's
         * position to the limit. Example: position 2 and limit 6 copy 4 bytes, and a second call
         * on the same buffer then yields an empty string.
         */
        static ArgBuffer fromBuffer(ByteBuffer buffer) {
            logger.debug("[ArgBuffer] Converting ByteBuffer to Base64");
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            String base64Value;
            // Uses java.util.Base64 on API 26 and up. Earlier versions use android.util.Base64
            // with NO_WRAP, so the output has no line breaks on any API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base64Value = java.util.Base64.getEncoder().encodeToString(bytes);
            } else {
                base64Value = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            }
            logger.debug("[ArgBuffer] Successfully converted to Base64");
            return new ArgBuffer(base64Value);
        }

        public ArgBuffer(String value) {
            this._value = value;
            logger.debug("[ArgBuffer] Created new buffer with Base64 string");
        }
    }

    public static class CallParams {
        public String callType;
        public Object[] args;
        public String _instanceId;
        public String serviceName;
        public String methodName;
        public String memberName;
        public String _traceId;
        public Boolean waitResult;
        public Boolean runOnMainThread;
        public InstanceType _instanceType;

        /**
         * Each value is cast without a check, so a wrong type throws ClassCastException. "args"
         * must be present and be a List, or the call fails with a NullPointerException. The
         * Boolean fields stay null when their keys are absent.
         */
        public static CallParams fromMap(Map<String, Object> map) {
            CallParams params = new CallParams();
            params.callType = (String) map.get("callType");
            params.args = ((List) map.get("args")).toArray();
            params._instanceId = (String) map.get("_instanceId");
            params.serviceName = (String) map.get("serviceName");
            params.methodName = (String) map.get("methodName");
            params.memberName = (String) map.get("memberName");
            params._traceId = (String) map.get("_traceId");
            params.waitResult = (Boolean) map.get("waitResult");
            params.runOnMainThread = (Boolean) map.get("runOnMainThread");

            Object instanceTypeObj = map.get("_instanceType");
            // The match ignores case, so "Manual" or "MANUAL" gives MANUAL. A missing key, or any
            // other value, gives AUTOMATIC.
            if (instanceTypeObj != null && "manual".equals(instanceTypeObj.toString().toLowerCase())) {
                params._instanceType = InstanceType.MANUAL;
            } else {
                params._instanceType = InstanceType.AUTOMATIC; // Default value
            }

            return params;
        }

        /**
         * This short form delegates with an empty traceId and waitResult false. The event name is
         * carried in serviceName.
         */
        public static CallParams EmitEvent(String instanceId, String event, Object[] args) {
            logger.debug("[CallParams] Creating EmitEvent params for instance: %s, service: %s", instanceId, event);
            return EmitEvent(instanceId, event, args, "", false);
        }

        public static CallParams EmitEvent(String instanceId, String event, Object[] args, String traceId, Boolean waitResult) {
            logger.debug("[CallParams] Creating EmitEvent params with traceId: %s, waitResult: %b", traceId, waitResult);
            CallParams params = new CallParams();
            // methodName, memberName, runOnMainThread and _instanceType are left null on emitted
            // events.
            params.callType = CALL_TYPE.INSTANCE_EVENT_EMIT;
            params._instanceId = instanceId;
            params.serviceName = event;
            params.args = args;
            params._traceId = traceId;
            params.waitResult = waitResult;
            return params;
        }

        @Override
        public String toString() {
            // Every call to toString also writes the text to the debug log.
            String result = "call callType=" + callType + " serviceName=" + serviceName + " methodName=" + methodName + " memberName=" + memberName;
            logger.debug("[CallParams] %s", result);
            return result;
        }
    }

    public static class Return {
        public String status;
        public Object msg;

        /**
         * A JSONObject is taken as an already-shaped reply, and status is null if it has no
         * "status" key. Any other value, null included, becomes a SUCCESS whose msg is the value
         * itself.
         */
        public static Return fromObject(Object bridgeRet) {
            logger.debug("[Return] Creating return from object: %s", bridgeRet);
            Return ret = new Return();
            if (bridgeRet instanceof JSONObject) {
                JSONObject json = (JSONObject) bridgeRet;
                ret.msg = json.get("msg");
                ret.status = json.getString("status");
            } else {
                ret.msg = bridgeRet;
                ret.status = API_CALL_STATUS.SUCCESS;
            }
            return ret;
        }

        public static Return success(Object msg) {
            logger.debug("[Return] Creating success return with message: %s", msg);
            Return ret = new Return();
            ret.status = API_CALL_STATUS.SUCCESS;
            ret.msg = msg;
            return ret;
        }

        public static Return fail(String errorMsg) {
            logger.error("[Return] Creating fail return with message: %s", errorMsg);
            Return ret = new Return();
            ret.status = API_CALL_STATUS.FAILED;
            ret.msg = errorMsg;
            return ret;
        }

        /**
         * The message goes through errorMsg, so an exception with a null message gives
         * "error:null". fail(String) stores its text without a prefix.
         */
        public static Return fail(Exception e) {
            logger.error("[Return] Creating fail return from exception: %s", e.getMessage());
            Return ret = new Return();
            ret.status = API_CALL_STATUS.FAILED;
            ret.msg = errorMsg(e.getMessage());
            return ret;
        }

        public String toJsonString() {
            String jsonString = JsonHelper.getJsonString(this);
            logger.debug("[Return] Converting to JSON string: %s", jsonString);
            return jsonString;
        }

        private static String errorMsg(String message) {
            return "error:" + message;
        }
    }
}
