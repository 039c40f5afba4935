package org.syrorio.doip.cluster.engine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtil {
    static Logger LOGGER = LogManager.getLogger(JsonUtil.class);

    public JsonArray createJsonArray() {
        return new JsonArray();
    }

    public JsonObject createJsonObject() {
        return new JsonObject();
    }

    /**
     * A new Gson is built on every call.
     */
    public String toString(Object obj) {
        return new Gson().toJson(obj);
    }

    /**
     * Callers must check the runtime type. An empty array gives null, not an empty array.
     */
    public Object toJavaArray(JsonArray jsonArray) {
        if (jsonArray.size() == 0) {
            return null;
        } else {
            boolean allStrings = true;
            boolean allNumbers = true;
            for (JsonElement element : jsonArray) {
                // JsonNull is not a primitive, so any null element sends the array down the
                // JsonElement[] path.
                if (element.isJsonPrimitive()) {
                    JsonPrimitive primitive = element.getAsJsonPrimitive();
                    if (!primitive.isString()) {
                        allStrings = false;
                    }
                    if (!primitive.isNumber()) {
                        allNumbers = false;
                    }
                } else {
                    // 如果存在非原始类型的元素，则直接返回 JsonElement 数组
                    JsonElement[] jsonElementArray = new JsonElement[jsonArray.size()];
                    for (int i = 0; i < jsonArray.size(); i++) {
                        jsonElementArray[i] = jsonArray.get(i);
                    }
                    return jsonElementArray;
                }
            }
            // Booleans match neither flag, so an all-boolean array also comes back as
            // JsonElement[].
            if (allStrings) {
                String[] stringArray = new String[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    stringArray[i] = jsonArray.get(i).getAsString();
                }
                return stringArray;
            } else if (allNumbers) {
                Number[] numberArray = new Number[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    numberArray[i] = jsonArray.get(i).getAsNumber();
                }
                return numberArray;
            } else {
                // 如果既不是字符串数组也不是数字数组，则返回 JsonElement 数组
                JsonElement[] jsonElementArray = new JsonElement[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    jsonElementArray[i] = jsonArray.get(i);
                }
                return jsonElementArray;
            }
        }
    }
}
