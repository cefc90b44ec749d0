/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * a select statement of a connection.
 */
package com.sap.b1i.dblayer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A select built from a SelectStmntDefn; it may be executed any number of times.
 **/
public class SelectStmnt {

    private final DBLayer.DBConnection conn;
    private final String sql;

    SelectStmnt(final DBLayer.DBConnection conn, final String sql) {
        this.conn = conn;
        this.sql = sql;
    }

    /**
     * Runs the query: exec binds the parameters, then reads the result (also an empty one).
     * Result set and statement are closed afterwards.
     * @param exec     the callback
     * @param maxRows  maximum number of rows, 0 (or less) for no limit
     * @throws SQLException on any database error
     **/
    public void execute(final DBReadStmntExecutor exec, final int maxRows) throws SQLException {
        synchronized (conn) {
            try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
                ps.setMaxRows(Math.max(maxRows, 0));
                exec.setSelCriteria(ps);
                try (ResultSet rs = ps.executeQuery()) {
                    exec.evalResultSet(ps, rs);
                }
            }
        }
    }

    public String toString() {
        return sql;
    }
}
