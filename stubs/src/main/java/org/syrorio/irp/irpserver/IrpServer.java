// Stand-in for the IRP library's server: listens on a port and dispatches each request by its op
// code to the IrpHandler it was given, sending back the handler's answer.
package org.syrorio.irp.irpserver;

import com.google.gson.JsonObject;

import org.syrorio.doip.codec.FrameServer;
import org.syrorio.irp.irplib.core.IrpCodec;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpResponse;

public class IrpServer extends FrameServer {
    private final IrpHandler handler;

    public IrpServer(int port, IrpHandler handler) {
        super(port);
        this.handler = handler;
    }

    public int getPort() {
        return port;
    }

    @Override
    protected JsonObject handle(JsonObject frame, String clientAddress) {
        IrpMessage request = IrpCodec.decode(frame);
        IrpMessage answer;
        try {
            answer = dispatch(request);
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            answer = IrpResponse.newErrorResponse(request.header.opCode, IrpMessageCode.RC_ERROR,
                    "request not handled: " + IrpMessageCode.toOpStr(request.header.opCode));
        }
        return IrpCodec.encode(answer);
    }

    private IrpMessage dispatch(IrpMessage request) {
        switch (request.header.opCode) {
            case IrpMessageCode.OC_RESOLUTION: return handler.resolveDOID(request);
            case IrpMessageCode.OC_CREATE_DOID: return handler.createDOID(request);
            case IrpMessageCode.OC_BATCH_CREATE_DOID: return handler.batchCreateDOID(request);
            case IrpMessageCode.OC_UPDATE_DOID: return handler.updateDOID(request);
            case IrpMessageCode.OC_DELETE_DOID: return handler.deleteDOID(request);
            case IrpMessageCode.OC_VERIFY_ROUTER: return handler.verifyChildRouter(request);
            case IrpMessageCode.OC_QUERY_BY_OFFSET: return handler.queryIdentifierByOffset(request);
            default: return null;
        }
    }
}
