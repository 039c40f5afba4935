-- Table of AuditRuleDB: add and modify write repoId, type, displayname and description; retrieve
-- and retrieveAll read auditRule, the row's rule as a JSON array.
CREATE TABLE IF NOT EXISTS audit_rule (
    repoId VARCHAR(255) NOT NULL,
    type INT NOT NULL,
    displayname VARCHAR(255),
    description TEXT,
    auditRule TEXT AS (JSON_ARRAY(JSON_OBJECT('type', type, 'displayname', displayname, 'description', description))) VIRTUAL
);
