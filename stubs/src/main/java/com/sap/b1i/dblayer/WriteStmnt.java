/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the batch execution shared by insert, update and delete statements.
 */
package com.sap.b1i.dblayer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A write statement run as a batch of parameter sets.
 **/
abstract class WriteStmnt {

    private final DBLayer.DBConnection conn;
    private final String sql;

    WriteStmnt(final DBLayer.DBConnection conn, final String sql) {
        this.conn = conn;
        this.sql = sql;
    }

    /**
     * Binds parameter sets through exec while it returns true, runs them as one batch and hands
     * the update counts to exec. A failing batch throws (a BatchUpdateException) and leaves the
     * transaction open.
     * @param exec  the callback
     * @throws SQLException on any database error
     **/
    public void execute(final DBWriteStmntExecutor exec) throws SQLException {
        synchronized (conn) {
            try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
                boolean more;
                do {
                    more = exec.addAnotherParamSet(ps);
                    ps.addBatch();
                } while (more);
                exec.evalUpdateCounts(ps, ps.executeBatch());
            }
        }
    }

    public String toString() {
        return sql;
    }
}
