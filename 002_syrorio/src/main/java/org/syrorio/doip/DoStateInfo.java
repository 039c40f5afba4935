/*
 * Pairs a Gson JsonObject of data with an AuditDoipClient, and declares parseDO, which is generic
 * over a requested class.
 */
package org.syrorio.doip;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.client.AuditDoipClient;

//for DoBrowser resolve by DOID
public class DoStateInfo {
    JsonObject data;
    AuditDoipClient client;

    public <T> T parseDO(Class<T> clz) {
        return null;
    }
}
