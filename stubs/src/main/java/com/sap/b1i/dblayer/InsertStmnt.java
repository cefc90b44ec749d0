/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * an insert statement of a connection.
 */
package com.sap.b1i.dblayer;

/**
 * An insert built from an InsertStmntDefn, run as a batch by execute(DBWriteStmntExecutor).
 **/
public class InsertStmnt extends WriteStmnt {

    InsertStmnt(final DBLayer.DBConnection conn, final String sql) {
        super(conn, sql);
    }
}
