/*
 * Forwards writes and extractions to an inner writer that can be swapped, so a caller holding this
 * object follows each later swap without being given a new writer.
 */
package org.syrorio.doip.audit.writer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * Delegates to an inner writer that can be replaced while callers keep this one.
 */
public class ConfigurableLogWriter extends LogWriter {
    /**
     * Volatile so that a swap made on one thread is seen by callers on other threads; it starts as
     * a writer that records nothing.
     */
    private volatile LogWriter writer = new NoneWriter();

    void setWriter(LogWriter writer) {
        // Null is replaced by a NoneWriter, so the delegating methods below always have a writer
        // to call.
        this.writer = writer == null ? new NoneWriter() : writer;
    }

    @Override
    public void write(AuditLog log) {
        writer.write(log);
    }

    @Override
    public AuditLog extract(EndpointContext ctx, IrpMessage request, IrpMessage response) {
        return writer.extract(ctx, request, response);
    }

    @Override
    public AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response) {
        return writer.extract(ctx, request, response);
    }
}
