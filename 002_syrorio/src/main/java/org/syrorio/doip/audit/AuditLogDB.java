/*
 * Stores audit log rows of request hash, request message, response hash and response message
 * through JDBC. Each method takes a fresh connection from getConn, which try-with-resources
 * closes. The table name passes through formatTableName into the SQL text, while values are bound
 * as parameters. Boolean flags pick whether the request or the response hash column is the key. An
 * SQLException, or any exception in add, prints a stack trace and gives false or null.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Audit log数据库操作工具类；log格式为：
 * |  requestHash  |  requestMsg  |  responseHash  |  responseMsg  |
 */

public class AuditLogDB extends BasicDB{
    public AuditLogDB(String driverClass, String url, String user, String password) {
        super(driverClass, url, user, password);
    }

    /**
     * @param tableName 表名
     */
    public boolean add(String tableName, String requestHash, String requestMsg, String responseHash, String responseMsg){
        try (Connection conn = getConn()) {
            // The insert binds the value columns by position, so the column order in the table
            // matters; the table name is an identifier and stands in the SQL text.
            String sql = "insert into " + formatTableName(tableName) + " values (?, ?, ?, ?)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, requestHash);
            ps.setString(2, requestMsg);
            ps.setString(3, responseHash);
            ps.setString(4, responseMsg);

            ps.executeUpdate();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every row whose chosen hash column matches. True means the statement ran, even when
     * no row matched.
     */
    public boolean remove(String tableName, String hash, boolean isRequestHash){
        try (Connection conn = getConn()) {
            String sql = "delete from " + formatTableName(tableName) + " where "
                    + (isRequestHash ? "requestHash" : "responseHash") + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, hash);

            ps.executeUpdate();
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * isRequestMsg picks the column written and isRequestHash picks the key column. For example,
     * isRequestHash false and isRequestMsg true give update T set requestMsg = ? where
     * responseHash = ?, binding msg and then hash.
     */
    public boolean modify(String tableName, String hash, String msg, boolean isRequestHash, boolean isRequestMsg){
        try (Connection conn = getConn()) {
            String sql = "update " + formatTableName(tableName) + " set "
                    + (isRequestMsg ? "requestMsg" : "responseMsg") + " = ? where "
                    + (isRequestHash ? "requestHash" : "responseHash") + " = ? ";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, msg);
            ps.setString(2, hash);
            ps.executeUpdate();
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Despite its name, requestHash is matched against responseHash when isRequestHash is false.
     * Null means an SQLException; an empty object means no matching row.
     */
    public JsonObject retrieve(String tableName, String requestHash, boolean isRequestHash){
        try (Connection conn = getConn()) {
            JsonObject jsonObject = new JsonObject();

            String sql = "select * from " + formatTableName(tableName) + " where "
                    + (isRequestHash ? "requestHash" : "responseHash") + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, requestHash);
            // Columns 2 and 4 of the first matching row are taken as the request and response
            // messages by position; with no such row the object stays empty.
            ResultSet resultSet = ps.executeQuery();

            if (resultSet.next()) {
                jsonObject.addProperty("requestMsg", resultSet.getString(2));
                jsonObject.addProperty("responseMsg", resultSet.getString(4));
            }

            return jsonObject;
        } catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }
}
