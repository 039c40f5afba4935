/*
 * Holds one audit rule as a type code, display name and description; the empty constructor lets
 * Gson create instances from JSON.
 */
package org.syrorio.doip.audit;

/**
 * Audit规则
 * |  type  |  displayname  |  description  |
 */
public class AuditRule {
    int type;
    String displayname;
    String description;

    public AuditRule() {
    }

    public AuditRule(int type, String displayname, String description) {
        this.type = type;
        this.displayname = displayname;
        this.description = description;
    }
}
