// Stand-in for the IRP library's answer to a verified child router: its prefix, port and stored
// record, carried as the values {"prefix", "port", "routerInfo"}.
package org.syrorio.irp.irplib.core;

import com.google.gson.JsonObject;

public class IrpForRouterResponse extends IrpResponse {
    public IrpForRouterResponse() {
        super(IrpMessageCode.OC_VERIFY_ROUTER, IrpMessageCode.RC_SUCCESS);
    }

    public static IrpForRouterResponse newVerifyRouterAuthResponse(String prefix, int port, String routerInfo) {
        IrpForRouterResponse res = new IrpForRouterResponse();
        JsonObject values = new JsonObject();
        values.addProperty("prefix", prefix);
        values.addProperty("port", port);
        values.addProperty("routerInfo", routerInfo);
        res.doidValues = fromJson2Byte(values);
        res.result = "success";
        return res;
    }
}
