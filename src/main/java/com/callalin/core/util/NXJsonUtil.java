/*
 * Wraps one shared Gson instance, which is thread-safe, to read JSON into a class or a generic
 * Type and to write objects out. Malformed input throws Gson's runtime exception.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through Gson; null or empty input reads as null.
 */
public class NXJsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T fromObject(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromObject(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }
}
