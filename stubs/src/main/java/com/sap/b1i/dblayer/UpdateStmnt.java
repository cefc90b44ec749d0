/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * an update statement of a connection.
 */
package com.sap.b1i.dblayer;

/**
 * An update built from an UpdateStmntDefn, run as a batch by execute(DBWriteStmntExecutor).
 **/
public class UpdateStmnt extends WriteStmnt {

    UpdateStmnt(final DBLayer.DBConnection conn, final String sql) {
        super(conn, sql);
    }
}
