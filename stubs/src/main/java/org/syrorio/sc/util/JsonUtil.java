// Stand-in for the contract engine's Gson helpers: objects to and from JSON text and trees.
package org.syrorio.sc.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static String toPrettyJson(Object o) {
        return PRETTY.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static JsonElement parseObject(Object o) {
        return GSON.toJsonTree(o);
    }

    public static JsonObject parseObjectAsJsonObject(Object o) {
        return parseObject(o).getAsJsonObject();
    }

    public static JsonElement parseString(String json) {
        return JsonParser.parseString(json);
    }

    /** Null text (nothing stored) gives null. */
    public static JsonObject parseStringAsJsonObject(String json) {
        return json == null ? null : parseString(json).getAsJsonObject();
    }
}
