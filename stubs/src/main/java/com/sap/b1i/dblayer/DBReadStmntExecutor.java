/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the callback that binds the parameters of a select and reads its result.
 */
package com.sap.b1i.dblayer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback of a SelectStmnt. The statement calls setSelCriteria once, runs the query and then
 * calls evalResultSet once, also for an empty result.
 **/
public interface DBReadStmntExecutor {

    /**
     * Binds the ? parameters of the statement.
     * @param stmnt  the prepared statement
     * @throws SQLException on a binding error
     **/
    void setSelCriteria(PreparedStatement stmnt) throws SQLException;

    /**
     * Reads the result. The layer closes the result set and the statement afterwards.
     * @param stmnt  the prepared statement
     * @param res    the result of the query
     * @throws SQLException on a read error
     **/
    void evalResultSet(PreparedStatement stmnt, ResultSet res) throws SQLException;
}
