package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DO和审核规则的映射关系数据库操作工具类；映射格式为：
 * |  doId  |  type  |
 */

public class DOAuditRuleDB extends BasicDB {
    public DOAuditRuleDB(String driverClass, String url, String user, String password) {
        super(driverClass, url, user, password);
    }


    /**
     * Failures surface as SQLException here instead of a false return.
     */
    public boolean add(String tableName, DOAuditRule doAuditRule)throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();
        String sql = "insert into ? values (?, ?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));
        ps.setString(2, doAuditRule.doId);
        ps.setInt(3, doAuditRule.type);
        // Runs the SQL text through the plain Statement, so the values bound to ps are not used.
        statement.executeUpdate(sql);
        return true;
    }

    public boolean remove(String tableName, String doId)throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();

        String sql = "delete from ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));
        ps.setString(2, "doId");
        ps.setString(3, doId);
        statement.executeUpdate(sql);
        return true;
    }

    public boolean modify(String tableName, DOAuditRule doAuditRule)throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();

        String sql = "update ? set ? = ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));

        ps.setString(2, "type");
        ps.setInt(3, doAuditRule.type);

        ps.setString(4, "doId");
        ps.setString(5, doAuditRule.doId);

        statement.executeUpdate(sql);
        return true;
    }

    public int retrieve(String tableName, String doId)throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();

        String sql = "select ? from ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, "type");
        ps.setString(2, formatTableName(tableName));
        ps.setString(3, "doId");
        ps.setString(4, doId);
        ResultSet resultSet = statement.executeQuery(sql);

        // Reads the cursor without calling next(), so the row is not positioned before getInt.
        return resultSet.getInt(1);
    }
}
