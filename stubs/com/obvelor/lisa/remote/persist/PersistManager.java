package com.obvelor.lisa.remote.persist;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent system's persistence: the Pathfinder database is the embedded H2 database
 * named by the system property lisa.pathfinder.url
 */
public class PersistManager {
    private static String runtimeSink;

    /** There is no class loader to build in the stand-in */
    public static void setBuildClassloader(boolean build) {
    }

    /** @return The broker's sink, or null when lisa.pathfinder.url is unset (no broker) */
    public static Sink getNetworkSink() {
        String url = System.getProperty("lisa.pathfinder.url");
        return url == null ? null : new Sink(url);
    }

    /** @param url The JDBC URL of the Pathfinder database this process uses */
    public static void setRuntimeDefinedSink(String url) {
        runtimeSink = url;
    }

    /** @return A connection to the Pathfinder database, its schema created when missing */
    public static Connection getSafeConnection() throws SQLException {
        if (runtimeSink == null) throw new SQLException("No Pathfinder sink is set");
        Connection c = DriverManager.getConnection(runtimeSink);
        try {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/com/obvelor/lisa/remote/persist/pathfinder.sql'");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    /** @return The rows of the query, each a Map of column name to value (BLOBs read as bytes) */
    public static List query(String sql, Object... params) throws SQLException {
        List rows = new ArrayList();
        Connection c = getSafeConnection();
        try {
            ResultSet rs = prepare(c, sql, params).executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map row = new LinkedHashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(md.getColumnLabel(i), value instanceof Blob ? rs.getBytes(i) : value);
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** @return The number of rows the statement changed */
    public static int update(String sql, Object... params) throws SQLException {
        Connection c = getSafeConnection();
        try {
            return prepare(c, sql, params).executeUpdate();
        } finally {
            c.close();
        }
    }

    /** Append " AND condition" to a query, and the value to its parameters, when the value is not null or "" */
    public static void and(StringBuffer sql, List params, String condition, Object value) {
        if (value != null && !"".equals(value)) {
            sql.append(" AND ").append(condition);
            params.add(value);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date ? new Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }
}
