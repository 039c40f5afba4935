package org.syrorio.doip.audit.writer;

/**
 * Where audit records go: the audit DO and the address of the repository that holds it.
 */
public class AuditRepo {
    /**
     * Either may be null; AuditConfig reads both fields directly.
     */
    String auditDoid;
    String auditUrl;

    public AuditRepo(String auditDoid, String auditUrl) {
        this.auditDoid = auditDoid;
        this.auditUrl = auditUrl;
    }
}
