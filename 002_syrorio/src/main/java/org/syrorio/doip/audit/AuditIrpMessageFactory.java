/*
 * Builds and reads the IRP messages of an audit-proxy lookup. These are a request of code 802
 * whose values carry queryInfo=AuditProxy, a test that recognises such a request, and a response
 * carrying auditDoid and auditUrl. The response is parsed back into an AuditRepo.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;

public class AuditIrpMessageFactory {
    static final String DOID_DEFAULT = "doid_router";

    public static IrpRequest newAuditRepoRequest() {
        // The request is constructed with DOID_DEFAULT, and then its doid field is replaced with
        // the encoded AuditProxy name.
        IrpRequest req = new IrpRequest(802, DOID_DEFAULT);
        req.doid = EncoderUtils.encodeString("AuditProxy");

        Map<String, String> values = new HashMap<>();
        values.put("queryInfo", "AuditProxy");
        req.doidValues = IrpMessage.fromMap2Byte(values);
        return req;
    }

    public static boolean isAuditRepoRequest(IrpMessage msg) {
        try {
            // A message that is not an IrpRequest fails this cast, and the catch turns that into
            // false.
            Map<String, String> value = ((IrpRequest) msg).getDoidValuesByMap();
            return value != null
                    && value.containsKey("queryInfo")
                    && "AuditProxy".equals(value.get("queryInfo"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static IrpMessage newAuditRepoResponse(String auditDoid, String auditUrl) {
        IrpResponse res = new IrpResponse(802, 1);
        res.doid = EncoderUtils.encodeString(auditDoid);
        res.requestDigestNeeded = false;
        Map<String, String> resp = new HashMap<>();
        resp.put("auditDoid", auditDoid);
        resp.put("auditUrl", auditUrl);
        res.doidValues = IrpMessage.fromMap2Byte(resp);
        return res;
    }

    public static AuditRepo getAuditRepo(IrpResponse msg) {
        try {
            Map<String, String> ret = IrpMessage.fromBytes2Map(msg.doidValues);
            Gson gson = new Gson();
            // Both keys are required: a response lacking either gives null, as does any decoding
            // failure.
            if (!ret.containsKey("auditDoid") || !ret.containsKey("auditUrl")) return null;
            // The map goes through JSON so that Gson binds each key to the AuditRepo field of the
            // same name.
            return gson.fromJson(gson.toJson(ret), AuditRepo.class);
        } catch (Exception e) {
            return null;
        }
    }
}
