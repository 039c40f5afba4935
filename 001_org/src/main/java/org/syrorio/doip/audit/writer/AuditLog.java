/*
 * Turns any audit record subclass into a JSON object of its fields through Gson reflection.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * One audit record.
 */
public abstract class AuditLog {
    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
