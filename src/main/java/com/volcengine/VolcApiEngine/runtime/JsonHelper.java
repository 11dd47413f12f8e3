/*
 * Converts fastjson trees into org.json objects and arrays, or into a new Map or an Object[].
 * Every leaf and nested value passes through convertValue, which recurses into nested objects and
 * arrays. The two serialising helpers go the other way, through fastjson.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static org.json.JSONObject convertToOrgJsonObject(com.alibaba.fastjson.JSONObject fastJsonObject) throws JSONException {
        org.json.JSONObject orgJsonObject = new org.json.JSONObject();
        for (Map.Entry<String, Object> entry : fastJsonObject.entrySet()) {
            orgJsonObject.put(entry.getKey(), convertValue(entry.getValue()));
        }
        return orgJsonObject;
    }

    public static JSONArray convertToOrgJsonArray(com.alibaba.fastjson.JSONArray fastJsonArray) throws JSONException {
        JSONArray orgJsonArray = new JSONArray();
        for (int i = 0; i < fastJsonArray.size(); i++) {
            orgJsonArray.put(convertValue(fastJsonArray.get(i)));
        }
        return orgJsonArray;
    }

    /**
     * Nested fastjson objects and arrays in the result become org.json types, not Java
     * collections.
     */
    public static Object[] convertToObjectArrayList(com.alibaba.fastjson.JSONArray fastJsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < fastJsonArray.size(); i++) {
            list.add(convertValue(fastJsonArray.get(i)));
        }
        return list.toArray();
    }

    /**
     * cls must implement Map and have an accessible no-arg constructor. Nested values are
     * converted to org.json types rather than Maps.
     */
    public static Map convertToJavaMap(com.alibaba.fastjson.JSONObject fastJsonObject, Class cls) throws JSONException {
        try {
            if (!Map.class.isAssignableFrom(cls)) {
                throw new RuntimeException("invalid class:" + cls.getName());
            }
            Map map = (Map) cls.newInstance();
            for (Map.Entry<String, Object> entry : fastJsonObject.entrySet()) {
                map.put(entry.getKey(), convertValue(entry.getValue()));
            }
            return map;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object convertValue(Object value) throws JSONException {
        if (value == null) {
            // null becomes JSONObject.NULL so that org.json keeps the key or array slot instead of
            // dropping it.
            return org.json.JSONObject.NULL;
        } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        } else if (value.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
            return convertToOrgJsonObject((com.alibaba.fastjson.JSONObject) value);
        } else if (value.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
            return convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) value);
        }
        return value;
    }

    public static com.alibaba.fastjson.JSONObject toJSONObject(Object object) throws JSONException {
        // The cast throws ClassCastException when the object does not serialise to a JSON object,
        // e.g. a list or a string.
        return (com.alibaba.fastjson.JSONObject) JSON.toJSON(object);
    }

    public static String getJsonString(Object object) {
        // The mask clears only WriteEnumUsingName from fastjson's default feature bits, so enums
        // are not written by name, and all other defaults stay on.
        return JSON.toJSONString(object, JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.WriteEnumUsingName.getMask());
    }
}
