/*
 * Maps DO ids to audit rule type codes through JDBC, with one connection per call from getConn.
 * Unlike the other rule and log tables here, every SQLException reaches the caller. Each write
 * returns true whenever its statement ran, even if no row matched.
 */
package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DO和审核规则的映射关系数据库操作工具类；映射格式为：
 * |  doId  |  type  |
 */

public class DOAuditRuleDB extends BasicDB {
    public DOAuditRuleDB(String driverClass, String url, String user, String password) {
        super(driverClass, url, user, password);
    }


    public boolean add(String tableName, DOAuditRule doAuditRule)throws SQLException {
        try (Connection conn = getConn()) {
            // Positional insert: the table's first column takes doId and its second takes the
            // type.
            String sql = "insert into " + formatTableName(tableName) + " values (?, ?)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, doAuditRule.doId);
            ps.setInt(2, doAuditRule.type);
            ps.executeUpdate();
            return true;
        }
    }

    public boolean remove(String tableName, String doId)throws SQLException {
        try (Connection conn = getConn()) {
            String sql = "delete from " + formatTableName(tableName) + " where doId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, doId);
            ps.executeUpdate();
            return true;
        }
    }

    public boolean modify(String tableName, DOAuditRule doAuditRule)throws SQLException {
        try (Connection conn = getConn()) {
            // Every row with this doId gets the new type.
            String sql = "update " + formatTableName(tableName) + " set type = ? where doId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);

            ps.setInt(1, doAuditRule.type);

            ps.setString(2, doAuditRule.doId);

            ps.executeUpdate();
            return true;
        }
    }

    /**
     * The type stored for doId; with no such row the SQLException of reading an empty result.
     */
    public int retrieve(String tableName, String doId)throws SQLException {
        try (Connection conn = getConn()) {
            String sql = "select type from " + formatTableName(tableName) + " where doId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, doId);
            ResultSet resultSet = ps.executeQuery();

            // Only the first matching row is read; any further rows for the same doId are ignored.
            resultSet.next();
            return resultSet.getInt(1);
        }
    }
}
