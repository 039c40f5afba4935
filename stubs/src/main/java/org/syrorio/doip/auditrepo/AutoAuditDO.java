// Stand-in for the DOIP library's automatic audit DO: the update request that carries one log
// record to the audit DO, and the DOID of a router prefix's AuditProxy record.
package org.syrorio.doip.auditrepo;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;

public class AutoAuditDO {
    public static DoipMessage updateMsg(String auditDoid, JsonObject log) {
        return new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(auditDoid, BasicOperations.Update.getName())
                .setBody(log.toString().getBytes(StandardCharsets.UTF_8)).create();
    }

    public static String getAuditProxyDoid(String prefix) {
        return prefix + "/AuditProxy";
    }
}
