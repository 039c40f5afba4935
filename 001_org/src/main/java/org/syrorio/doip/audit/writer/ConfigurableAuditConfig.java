/*
 * Wraps a replaceable AuditConfig so audit settings can be swapped at run time, and forwards type,
 * repository and original-log queries to it. Each instance creates one ConfigurableLogWriter and
 * hands it out from createLogWriterInstance. Every config change installs a new delegate writer
 * inside that writer, so code already holding it follows the change.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;

import java.util.List;

public class ConfigurableAuditConfig extends AuditConfig {
    private AuditConfig auditConfig;

    ConfigurableLogWriter writer;

    public ConfigurableAuditConfig(AuditConfig config) {
        super(config.auditRepo);
        this.auditConfig = config;
        writer = new ConfigurableLogWriter();
    }

    public void changeAuditConfig(AuditConfig config) {
        // When the outgoing config is an OriginalAuditConfig, its pruner is cleared before the new
        // config takes over.
        if (auditConfig instanceof OriginalAuditConfig)
            ((OriginalAuditConfig) auditConfig).clearPruner();
        this.auditConfig = config;
        writer.setWriter(config.createLogWriterInstance());
    }

    @Override
    public LogWriter createLogWriterInstance() {
        writer.setWriter(this.auditConfig.createLogWriterInstance());
        return writer;
    }

    @Override
    public void setAuditRepo(AuditRepo auditRepo) {
        if (this.auditConfig != null) auditConfig.setAuditRepo(auditRepo);
        super.setAuditRepo(auditRepo);
        // Re-applying the same wrapped config rebuilds the delegate writer so that it picks up the
        // new repository.
        this.changeAuditConfig(auditConfig);
    }

    @Override
    public AuditType getAuditType() {
        return auditConfig.getAuditType();
    }

    @Override
    public String toString() {
        assert !(auditConfig instanceof ConfigurableAuditConfig);
        return new Gson().toJson(auditConfig);
    }

    /**
     * Returns null when the wrapped config is not an OriginalAuditConfig; isExist below returns
     * false in the same case.
     */
    public List<AuditOriginalLog> getOriginalLogByHash(String requestHash, String responseHash) {
        if (auditConfig instanceof OriginalAuditConfig) {
            OriginalAuditConfig oac = (OriginalAuditConfig) auditConfig;
            return oac.getOriginalLogByHash(requestHash, responseHash);
        }
        return null;
    }

    public boolean isExist(String requestHash, String responseHash) {
        if (auditConfig instanceof OriginalAuditConfig) {
            OriginalAuditConfig oac = (OriginalAuditConfig) auditConfig;
            return oac.isExist(requestHash, responseHash);
        }
        return false;
    }


}
