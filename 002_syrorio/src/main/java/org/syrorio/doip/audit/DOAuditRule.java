package org.syrorio.doip.audit;

/**
 * DO审核规则映射
 * |  doid  |  type  |
 */
public class DOAuditRule {
    /**
     * Links one DO to one rule through a type code.
     */
    public String doId;
    public int type;
}
