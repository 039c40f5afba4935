package org.syrorio.doip.audit.writer;

/**
 * None: nothing is audited; OnlyHash: each exchange is recorded by the hashes of its request and
 * response (HashWriter).
 */
public enum AuditType {
    None,
    /**
     * AuditConfig.newInstance gives a NoneWriter for every value except this one.
     */
    OnlyHash
}
