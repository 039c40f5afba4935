/*
 * Keeps an endpoint's config as raw JSON text and parses it anew on each call, either into a
 * JsonObject or, through Gson, into an EndpointConfig.
 */
package org.syrorio.doip.audit.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.syrorio.doip.audit.EndpointConfig;

/**
 * An endpoint's config held in memory, from its JSON text.
 */
public class TempConfigStorage {
    private final String json;

    public TempConfigStorage(String json) {
        this.json = json;
    }

    public JsonObject load() {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public EndpointConfig loadAsEndpointConfig() {
        return new Gson().fromJson(json, EndpointConfig.class);
    }
}
