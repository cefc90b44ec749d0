/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the definition of a delete statement.
 */
package com.sap.b1i.dblayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines DELETE FROM table WHERE c1 op ? AND ...
 **/
public class DeleteStmntDefn extends StmntDefn {

    private final String table;
    private final String condCols;
    private final String conds;

    /**
     * Constructor; every condition is EQ.
     * @param name      name the statement is requested by
     * @param table     the table
     * @param condCols  blank separated condition columns
     **/
    public DeleteStmntDefn(final String name, final String table, final String condCols) {
        this(name, table, condCols, null);
    }

    /**
     * Constructor
     * @param name      name the statement is requested by
     * @param table     the table
     * @param condCols  blank separated condition columns
     * @param conds     blank separated condition codes, one per column
     **/
    public DeleteStmntDefn(final String name, final String table, final String condCols,
                           final String conds) {
        super(name);
        this.table = table;
        this.condCols = condCols;
        this.conds = conds;
    }

    /**
     * Builds the SQL for the given owner ("" for none).
     **/
    String getSQL(final String owner) {
        List<String> terms = new ArrayList<>();
        conditions(owner, condCols, conds, terms);
        return "DELETE FROM " + table(owner, table) + where(terms);
    }
}
