/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the callback that binds the parameter sets of a batched insert, update or delete.
 */
package com.sap.b1i.dblayer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Callback of an InsertStmnt, UpdateStmnt or DeleteStmnt. The statement asks for parameter sets
 * until addAnotherParamSet returns false, runs them as one batch and hands the counts to
 * evalUpdateCounts.
 **/
public interface DBWriteStmntExecutor {

    /**
     * Binds one parameter set.
     * @param stmnt  the prepared statement
     * @return true if another parameter set follows
     * @throws SQLException on a binding error
     **/
    boolean addAnotherParamSet(PreparedStatement stmnt) throws SQLException;

    /**
     * Receives the update counts of the batch.
     * @param stmnt   the prepared statement
     * @param counts  one count per parameter set
     * @return ignored by the layer
     * @throws SQLException on an error
     **/
    boolean evalUpdateCounts(PreparedStatement stmnt, int[] counts) throws SQLException;
}
