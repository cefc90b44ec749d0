/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the definition of an update statement.
 */
package com.sap.b1i.dblayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines UPDATE table SET s1 = ?, ... WHERE c1 = ? AND ...; the SET parameters come first.
 **/
public class UpdateStmntDefn extends StmntDefn {

    private final String table;
    private final String setCols;
    private final String condCols;

    /**
     * Constructor
     * @param name      name the statement is requested by
     * @param table     the table
     * @param setCols   blank separated columns to set
     * @param condCols  blank separated columns compared with EQ
     **/
    public UpdateStmntDefn(final String name, final String table, final String setCols,
                           final String condCols) {
        super(name);
        this.table = table;
        this.setCols = setCols;
        this.condCols = condCols;
    }

    /**
     * Builds the SQL for the given owner ("" for none).
     **/
    String getSQL(final String owner) {
        List<String> sets = new ArrayList<>();
        for (String col : tokens(setCols)) {
            sets.add(col + " = ?");
        }
        List<String> terms = new ArrayList<>();
        conditions(owner, condCols, null, terms);
        return "UPDATE " + table(owner, table) + " SET " + String.join(", ", sets) + where(terms);
    }
}
