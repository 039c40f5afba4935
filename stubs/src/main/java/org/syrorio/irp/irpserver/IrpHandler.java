// Stand-in for the IRP library's server handler.
package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface IrpHandler {
    IrpMessage resolveDOID(IrpMessage request);

    IrpMessage createDOID(IrpMessage request);

    IrpMessage batchCreateDOID(IrpMessage request);

    IrpMessage updateDOID(IrpMessage request);

    IrpMessage deleteDOID(IrpMessage request);

    IrpMessage verifyChildRouter(IrpMessage request);

    IrpMessage queryIdentifierByOffset(IrpMessage request);

    IrpMessage verifyIrs(IrpMessage request);

    IrpMessage resolvePrefix(IrpMessage request);

    IrpMessage createPrefix(IrpMessage request);

    IrpMessage updatePrefix(IrpMessage request);

    IrpMessage deletePrefix(IrpMessage request);
}
