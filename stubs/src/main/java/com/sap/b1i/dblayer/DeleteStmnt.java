/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * a delete statement of a connection.
 */
package com.sap.b1i.dblayer;

/**
 * A delete built from a DeleteStmntDefn, run as a batch by execute(DBWriteStmntExecutor).
 **/
public class DeleteStmnt extends WriteStmnt {

    DeleteStmnt(final DBLayer.DBConnection conn, final String sql) {
        super(conn, sql);
    }
}
