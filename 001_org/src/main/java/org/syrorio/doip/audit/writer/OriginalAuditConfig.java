package org.syrorio.doip.audit.writer;

import java.util.List;

/**
 * A config that keeps original (full) logs, prunes them, and finds them by request and response
 * hash.
 */
public abstract class OriginalAuditConfig extends AuditConfig {
    public OriginalAuditConfig(AuditRepo auditRepo) {
        super(auditRepo);
    }

    public abstract void clearPruner();

    /**
     * Records are looked up by the pair of request and response hashes, the same pair a hash
     * record carries.
     */
    public abstract List<AuditOriginalLog> getOriginalLogByHash(String requestHash, String responseHash);

    public abstract boolean isExist(String requestHash, String responseHash);
}
