package org.syrorio.doip.audit.writer;

/**
 * Which audit type applies, where the records go and the writer that records them.
 */
public abstract class AuditConfig {
    /**
     * Left null by the None config, which then answers null for both the audit URL and the audit
     * DOID.
     */
    AuditRepo auditRepo;

    public AuditConfig(AuditRepo auditRepo) {
        this.auditRepo = auditRepo;
    }

    /**
     * None writes nothing (NoneWriter); OnlyHash sends hash records to the audit repo (HashWriter).
     */
    public static AuditConfig newInstance(AuditRepo auditRepo, AuditType type, Object unused) {
        return new AuditConfig(auditRepo) {
            @Override
            public LogWriter createLogWriterInstance() {
                // Any type other than OnlyHash, None included, gets a NoneWriter, and each call
                // builds a new writer.
                return type == AuditType.OnlyHash ? new HashWriter(this) : new NoneWriter();
            }

            @Override
            public AuditType getAuditType() {
                return type;
            }
        };
    }

    public abstract LogWriter createLogWriterInstance();

    public abstract AuditType getAuditType();

    public void setAuditRepo(AuditRepo auditRepo) {
        this.auditRepo = auditRepo;
    }

    public String getAuditUrl() {
        return auditRepo == null ? null : auditRepo.auditUrl;
    }

    public String getAuditDoid() {
        return auditRepo == null ? null : auditRepo.auditDoid;
    }
}
