/*
 * Three statuses with codes 0, 1 and 2. getCode ignores its receiver and returns the code of its
 * argument, or UNKNOWN's 2 for null.
 */
package org.syrorio.doip.audit;

public enum AuditRuleSetResponseStatus {
    SUCCESS(0),
    FAILED(1),
    UNKNOWN(2);
    int code;

    AuditRuleSetResponseStatus(int code) {
        this.code = code;
    }

    int getCode(AuditRuleSetResponseStatus auditRuleSetResponseStatus) {
        for (AuditRuleSetResponseStatus item : AuditRuleSetResponseStatus.values()) {
            if (item == auditRuleSetResponseStatus) {
                return item.code;
            }
        }
        return AuditRuleSetResponseStatus.UNKNOWN.code;
    }
}
