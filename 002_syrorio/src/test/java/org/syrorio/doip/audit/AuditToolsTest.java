package org.syrorio.doip.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;

class AuditToolsTest {
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    @Test
    void auditProxyMessagesAndRecords() {
        IrpRequest request = AuditIrpMessageFactory.newAuditRepoRequest();
        assertEquals(802, request.header.opCode);
        assertTrue(AuditIrpMessageFactory.isAuditRepoRequest(request));
        // An opCode of 802 alone is not enough for isAuditRepoRequest.
        assertFalse(AuditIrpMessageFactory.isAuditRepoRequest(new IrpRequest(802, "x")));

        // The response carries the proxy DOID and address, which getAuditRepo turns into the
        // AuditConfig's audit DOID and URL.
        IrpResponse response = (IrpResponse) AuditIrpMessageFactory.newAuditRepoResponse("p/AuditProxy", "tcp://127.0.0.1:2051");
        AuditConfig config = AuditConfig.newInstance(AuditIrpMessageFactory.getAuditRepo(response), AuditType.OnlyHash, null);
        assertEquals("p/AuditProxy", config.getAuditDoid());
        assertEquals("tcp://127.0.0.1:2051", config.getAuditUrl());
        response.doidValues = IrpResponse.fromMap2Byte(Map.of("auditDoid", "p/AuditProxy"));
        // Values holding only auditDoid make getAuditRepo return null.
        assertNull(AuditIrpMessageFactory.getAuditRepo(response));

        // The JSON address field is what getURI returns.
        EndpointInfo info = EndpointInfo.fromJson("{\"doId\":\"p/repo\",\"name\":\"repo\",\"address\":\"tcp://h:1\","
                + "\"pubKey\":\"04ab\",\"version\":\"2.1\"}");
        assertEquals("p/repo", info.getDoId());
        assertEquals("tcp://h:1", info.getURI());
        assertEquals("2.1", info.getVersion());

        // Only these two cases are asserted: getCode gives 1 when passed FAILED and 2 when passed
        // null.
        assertEquals(1, AuditRuleSetResponseStatus.SUCCESS.getCode(AuditRuleSetResponseStatus.FAILED));
        assertEquals(2, AuditRuleSetResponseStatus.SUCCESS.getCode(null));
    }

    @Test
    void auditRulesOnMariaDB() throws Exception {
        // Runs the audit_rule.sql resource as one statement, then deletes rows whose repoId starts
        // with test.audit/ so earlier runs do not change the counts.
        try (InputStream schema = AuditRuleDB.class.getResourceAsStream("/audit_rule.sql");
             Connection conn = DriverManager.getConnection(URL, "root", "");
             Statement st = conn.createStatement()) {
            st.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            try (PreparedStatement ps = conn.prepareStatement("delete from audit_rule where repoId like ?")) {
                ps.setString(1, "test.audit/%");
                ps.executeUpdate();
            }
        }
        AuditRuleDB db = new AuditRuleDB("com.mysql.cj.jdbc.Driver", URL, "root", "");
        // add, modify and remove return the number of affected rows, 1 here for each single rule.
        assertEquals(1, db.add("audit_rule", "test.audit/a", new AuditRule(1, "hash", "hash only")));
        assertEquals(1, db.add("audit_rule", "test.audit/b", new AuditRule(2, "full", "whole messages")));
        List<AuditRule> rules = db.retrieve("audit_rule", "test.audit/a");
        assertEquals(1, rules.size());
        assertEquals("hash", rules.get(0).displayname);

        assertEquals(1, db.modify("audit_rule", "test.audit/a", new AuditRule(3, "none", "nothing")));
        assertEquals(3, db.retrieve("audit_rule", "test.audit/a").get(0).type);
        // retrieveAll groups rules by repoId.
        Map<String, List<AuditRule>> all = db.retrieveAll("audit_rule");
        assertEquals("full", all.get("test.audit/b").get(0).displayname);

        assertEquals(1, db.remove("audit_rule", "test.audit/a"));
        assertTrue(db.retrieve("audit_rule", "test.audit/a").isEmpty());
        // A second remove of the same repoId affects no row and returns 0.
        assertEquals(0, db.remove("audit_rule", "test.audit/a"));
        // formatTableName doubles the backquote, so the name stays one quoted identifier of a
        // missing table, and add reports 0 instead of throwing.
        assertEquals(0, db.add("no such table`", "test.audit/c", new AuditRule(1, "x", "y")));
    }

    @Test
    void auditLogsAndDoRulesOnMariaDB() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             Statement st = conn.createStatement()) {
            // Creates the log and DO-rule test tables when absent and empties them before use.
            st.execute("create table if not exists audit_log_test (requestHash VARCHAR(64), requestMsg TEXT,"
                    + " responseHash VARCHAR(64), responseMsg TEXT)");
            st.execute("create table if not exists do_audit_rule_test (doId VARCHAR(255), type INT)");
            st.execute("delete from audit_log_test");
            st.execute("delete from do_audit_rule_test");
        }
        AuditLogDB logs = new AuditLogDB("com.mysql.cj.jdbc.Driver", URL, "root", "");
        assertTrue(logs.add("audit_log_test", "rq1", "request", "rs1", "response"));
        // The boolean picks the column to match: true matched requestHash, false matched
        // responseHash.
        assertEquals("request", logs.retrieve("audit_log_test", "rq1", true).get("requestMsg").getAsString());
        // This call found the row by its response hash rs1 and replaced its responseMsg.
        assertTrue(logs.modify("audit_log_test", "rs1", "changed", false, false));
        assertEquals("changed", logs.retrieve("audit_log_test", "rs1", false).get("responseMsg").getAsString());
        assertTrue(logs.remove("audit_log_test", "rq1", true));
        // Retrieving a removed hash gives an empty JsonObject rather than null.
        assertEquals(0, logs.retrieve("audit_log_test", "rq1", true).size());

        DOAuditRuleDB rules = new DOAuditRuleDB("com.mysql.cj.jdbc.Driver", URL, "root", "");
        DOAuditRule rule = new DOAuditRule();
        rule.doId = "test.audit/do";
        rule.type = 1;
        assertTrue(rules.add("do_audit_rule_test", rule));
        rule.type = 2;
        assertTrue(rules.modify("do_audit_rule_test", rule));
        assertEquals(2, rules.retrieve("do_audit_rule_test", "test.audit/do"));
        assertTrue(rules.remove("do_audit_rule_test", "test.audit/do"));
        // For a missing doId, retrieve throws SQLException instead of returning a default type.
        assertThrows(SQLException.class, () -> rules.retrieve("do_audit_rule_test", "test.audit/do"));
    }
}
