/*
 * Wraps one shared Gson instance to convert between JSON text and objects, lists or string-keyed
 * maps. In the cloud-control code, toJson stores a settings response and fromJson reads it back.
 */
package com.ss.bduploader.cloudcontrol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * json工具类
 */

final class GsonUtils {
    private static final Gson gson = new Gson();

    private GsonUtils() {
    }

    static Gson getGson() {
        return GsonUtils.gson;
    }

    static String toJson(Object results) {
        return GsonUtils.gson.toJson(results);
    }

    static <T> T fromJson(String json, Class<T> clazz) {
        return GsonUtils.gson.fromJson(json, clazz);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> jsonToList(String json, Class<T> cls) {
        // TypeToken.getParameterized builds List<cls> at runtime, so Gson creates cls elements
        // instead of generic maps.
        Type type = TypeToken.getParameterized(List.class, cls).getType();
        return GsonUtils.gson.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> fromJsonList(String json, Class<T> cls) {
        List<T> list = new ArrayList<>();
        // Parses the text into a tree first; getAsJsonArray throws if the top-level value is not
        // an array. Each element is then converted to cls on its own.
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement jsonElement : jsonArray) {
            list.add(gson.fromJson(jsonElement, cls));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> List<Map<String, T>> toListMap(String json, Class<T> cls) {
        // The nested parameterized type List<Map<String, cls>> makes the map values cls instances.
        Type type = TypeToken.getParameterized(List.class,
                TypeToken.getParameterized(Map.class, String.class, cls).getType()).getType();
        return GsonUtils.gson.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    static <T> Map<String, T> toMap(String json, Class<T> cls) {
        Type type = TypeToken.getParameterized(Map.class, String.class, cls).getType();
        return GsonUtils.gson.fromJson(json, type);
    }
}
