/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * a garbage collection of a connection.
 */
package com.sap.b1i.dblayer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the rows of a table that no row of another table references. The unlimited variant
 * is one DELETE; the limited one selects at most maxRows + 1 orphan keys and deletes the first
 * maxRows of them.
 **/
public class GarbageCollectStmnt {

    private final DBLayer.DBConnection conn;
    private final GarbageCollectStmntDefn defn;
    private final String owner;
    private int maxRows = 0;
    private int affectedRows = 0;
    private boolean constrain = false;

    GarbageCollectStmnt(final DBLayer.DBConnection conn, final GarbageCollectStmntDefn defn,
                        final String owner) {
        this.conn = conn;
        this.defn = defn;
        this.owner = owner;
    }

    /**
     * Sets the maximum number of rows the limited variant deletes (0 deletes none).
     * @param maxRows  the limit
     **/
    public void setMaxRows(final int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Runs the collection.
     * @throws SQLException on any database error
     **/
    public void execute() throws SQLException {
        synchronized (conn) {
            affectedRows = 0;
            constrain = false;
            if (!defn.limited) {
                try (PreparedStatement ps =
                         conn.getConnection().prepareStatement(defn.getDeleteAllSQL(owner))) {
                    affectedRows = ps.executeUpdate();
                }
                return;
            }
            List<String> keys = new ArrayList<>();
            try (PreparedStatement ps =
                     conn.getConnection().prepareStatement(defn.getSelectSQL(owner))) {
                ps.setMaxRows(maxRows + 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        keys.add(rs.getString(1));
                    }
                }
            }
            // Orphans beyond the limit remain.
            constrain = keys.size() > maxRows;
            if (constrain) {
                keys = keys.subList(0, maxRows);
            }
            if (keys.isEmpty()) {
                return;
            }
            try (PreparedStatement ps =
                     conn.getConnection().prepareStatement(defn.getDeleteOneSQL(owner))) {
                for (String key : keys) {
                    ps.setString(1, key);
                    ps.addBatch();
                }
                for (int count : ps.executeBatch()) {
                    affectedRows += Math.max(count, 0);
                }
            }
        }
    }

    /**
     * @return the number of rows deleted by the last execute
     **/
    public int getAffectedRows() {
        return affectedRows;
    }

    /**
     * @return true if the limit stopped the last execute while orphans remained
     **/
    public boolean doesConstrain() {
        return constrain;
    }
}
