/*
 * Resolves referenced DOIDs into an appendixes object, which also serves as a per-object cache of
 * handle values.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.irp.exception.IrpClientException;

public class IRSUtil {
    public static JsonObject parseTargetDOID(JsonObject currentAppendixes,
                                             String targetDOID, AuditIrpClient irsClient) {
        if (targetDOID == null) {
            throw new NullPointerException("targetDOID to resolve from appendix is null");
        }
        // An entry stored as an object is returned without resolving; a missing, null or
        // non-object entry is resolved and written back, replacing what was there.
        if (currentAppendixes.has(targetDOID) &&
            !currentAppendixes.get(targetDOID).isJsonNull() &&
            currentAppendixes.get(targetDOID).isJsonObject()) {
            return currentAppendixes.get(targetDOID).getAsJsonObject();
        }

        JsonObject targetHandleValues = null;
        try {
            // invoke resolve
            targetHandleValues = DOResolutionUtil.getDOInfo(irsClient, targetDOID);
        } catch (IrpClientException e) {
            // The checked resolution error is rethrown unchecked, so callers see a
            // RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
        currentAppendixes.add(targetDOID, targetHandleValues);
        return targetHandleValues;
    }

    public static void expandAppendixes(JsonObject ddoInfo, AuditIrpClient irsClient) {
        JsonObject appendixes;
        if (!ddoInfo.has("appendixes")) {
            ddoInfo.add("appendixes", appendixes = new JsonObject());
        } else {
            appendixes = ddoInfo.get("appendixes").getAsJsonObject();
        }
        String[] toAppends = new String[]{"bcoId", "repoId"};
        // Only bcoId and repoId are expanded. Because getDOInfo calls back into this method, each
        // resolved record has its own bcoId and repoId expanded in turn.
        for (String toAppend: toAppends) {
            if (ddoInfo.has(toAppend) && !appendixes.has(ddoInfo.get(toAppend).getAsString())) {
                try {
                    JsonObject targetHandleValues = DOResolutionUtil.getDOInfo(irsClient,
                            ddoInfo.get(toAppend).getAsString());
                    appendixes.add(ddoInfo.get(toAppend).getAsString(),targetHandleValues);
                } catch (IrpClientException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
