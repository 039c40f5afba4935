package org.syrorio.doip.audit.writer;

/**
 * An original (full-message) audit record.
 */
public class AuditOriginalLog extends AuditLog {
}
