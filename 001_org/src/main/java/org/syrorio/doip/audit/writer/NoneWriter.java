/*
 * A writer that produces no record: both extract methods return null and write ignores its
 * argument.
 */
package org.syrorio.doip.audit.writer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * Audits nothing.
 */
public class NoneWriter extends LogWriter {
    @Override
    public void write(AuditLog log) {
    }

    @Override
    public AuditLog extract(EndpointContext ctx, IrpMessage request, IrpMessage response) {
        return null;
    }

    @Override
    public AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response) {
        return null;
    }
}
