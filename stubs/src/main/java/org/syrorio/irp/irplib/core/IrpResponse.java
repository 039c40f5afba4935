// Stand-in for the IRP library's response and the router's reply factories.
package org.syrorio.irp.irplib.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.syrorio.irp.irplib.util.EncoderUtils;

public class IrpResponse extends IrpMessage {
    public byte[] responseMessage;
    public String result;
    public boolean requestDigestNeeded = true;

    public IrpResponse(int opCode, int responseCode) {
        header.opCode = opCode;
        header.responseCode = responseCode;
    }

    private static IrpResponse ok(int opCode, String doid) {
        IrpResponse res = new IrpResponse(opCode, IrpMessageCode.RC_SUCCESS);
        res.doid = EncoderUtils.encodeString(doid);
        res.result = "success";
        return res;
    }

    public static IrpResponse newIrsResolveResponse(String doid, JsonObject values) {
        IrpResponse res = ok(IrpMessageCode.OC_RESOLUTION, doid);
        res.doidValues = fromJson2Byte(values);
        return res;
    }

    public static IrpResponse newErrorResponse(int opCode, int responseCode, String message) {
        IrpResponse res = new IrpResponse(opCode, responseCode);
        res.responseMessage = EncoderUtils.encodeString(message);
        res.result = "failed";
        return res;
    }

    /** Tells the client to ask the router at address ("host:port" or "tcp://host:port"). */
    public static IrpResponse newDelegateRouterResponse(String address) {
        IrpResponse res = new IrpResponse(IrpMessageCode.OC_RESOLUTION, IrpMessageCode.RC_DELEGATE);
        res.responseMessage = EncoderUtils.encodeString(address);
        return res;
    }

    public static IrpResponse newIrsCreateDoidResponse(String doid) {
        return ok(IrpMessageCode.OC_CREATE_DOID, doid);
    }

    public static IrpResponse newIrsBatchCreateDoidResponse(List<String> doids) {
        IrpResponse res = ok(IrpMessageCode.OC_BATCH_CREATE_DOID, null);
        res.doidValues = new Gson().toJson(doids).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    public static IrpResponse newIrsUpdateDoidResponse(String doid) {
        return ok(IrpMessageCode.OC_UPDATE_DOID, doid);
    }

    public static IrpResponse newIrsDeleteDoidResponse(String doid) {
        return ok(IrpMessageCode.OC_DELETE_DOID, doid);
    }
}
