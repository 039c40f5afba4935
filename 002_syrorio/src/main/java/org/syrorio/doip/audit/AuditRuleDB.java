/*
 * Reads and writes per-repository audit rules through JDBC, with one fresh connection per call
 * from getConn. Writes bind repoId and the rule's type, displayname and description, and return
 * the affected row count. After any exception they return 0, so 0 covers both no match and
 * failure. Reads take each row's auditRule column as JSON array text and map every element to an
 * AuditRule with Gson. They return null after any exception.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 和审核规则相关的数据库操作工具类；审核规则类型为：
 * |  repoId  |  type  |  displayname  |  description  |
 */

public class AuditRuleDB extends BasicDB {
    public AuditRuleDB(String driverClass, String url, String user, String password) {
        super(driverClass, url, user, password);
    }

    /**
     * Inserts one row, so a success returns 1.
     */
    public int add(String tableName, String repoId, AuditRule auditRule) {
        try (Connection conn = getConn()) {
            String sql = "insert into " + formatTableName(tableName) + " (repoId, type, displayname, description) values (?, ?, ?, ?)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, repoId);
            ps.setInt(2, auditRule.type);
            ps.setString(3, auditRule.displayname);
            ps.setString(4, auditRule.description);

            int count = ps.executeUpdate();
            ps.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Deletes every row of repoId, so the count can exceed 1.
     */
    public int remove(String tableName, String repoId) {
        try (Connection conn = getConn()) {
            String sql = "delete from " + formatTableName(tableName) + " where repoId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, repoId);

            int count = ps.executeUpdate();
            ps.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * All rows of repoId take the same three values.
     */
    public int modify(String tableName, String repoId, AuditRule auditRule) {
        try (Connection conn = getConn()) {
            String sql = "update " + formatTableName(tableName) + " set type = ?, displayname = ?, description = ? where repoId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, auditRule.type);
            ps.setString(2, auditRule.displayname);
            ps.setString(3, auditRule.description);
            ps.setString(4, repoId);

            int count = ps.executeUpdate();
            ps.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Rules from all matching rows are appended in row order, and no matching row gives an empty
     * list. One malformed auditRule value makes the whole call return null. For example, a single
     * row holding [{"type":1,"displayname":"a","description":"b"}] yields one AuditRule with type
     * 1.
     */
    public List<AuditRule> retrieve(String tableName, String repoId) {
        try (Connection conn = getConn()) {
            String sql = "select * from " + formatTableName(tableName) + " where repoId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, repoId);
            ResultSet resultSet = ps.executeQuery();

            List<AuditRule> auditRuleList = new ArrayList<>();
            while (resultSet.next()) {
                String auditRuleStr = resultSet.getString("auditRule");
                JsonArray auditRuleArray = JsonParser.parseString(auditRuleStr).getAsJsonArray();
                for (JsonElement auditRule : auditRuleArray) {
                    auditRuleList.add(new Gson().fromJson(auditRule, AuditRule.class));
                }
            }
            ps.close();

            return auditRuleList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Groups rules by repoId. When several rows share a repoId, put keeps only the last row's
     * list, and the HashMap keeps no row order.
     */
    public Map<String, List<AuditRule>> retrieveAll(String tableName) {
        try (Connection conn = getConn()) {
            String sql = "select * from " + formatTableName(tableName);
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();

            Map<String, List<AuditRule>> ret = new HashMap<>();
            while (resultSet.next()) {
                String repoId = resultSet.getString("repoId");
                String auditRuleStr = resultSet.getString("auditRule");
                JsonArray auditRuleArray = JsonParser.parseString(auditRuleStr).getAsJsonArray();
                List<AuditRule> auditRuleList = new ArrayList<>();
                for (JsonElement auditRule : auditRuleArray) {
                    auditRuleList.add(new Gson().fromJson(auditRule, AuditRule.class));
                }
                ret.put(repoId, auditRuleList);
            }
            ps.close();

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
