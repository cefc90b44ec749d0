/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the definition of an insert statement.
 */
package com.sap.b1i.dblayer;

/**
 * Defines a positional insert of all columns of a table:
 * INSERT INTO table VALUES (?, ...).
 **/
public class InsertStmntDefn extends StmntDefn {

    private final String table;
    private final int nColumns;

    /**
     * Constructor
     * @param name      name the statement is requested by
     * @param table     the table
     * @param nColumns  number of columns, one ? each
     **/
    public InsertStmntDefn(final String name, final String table, final int nColumns) {
        super(name);
        this.table = table;
        this.nColumns = nColumns;
    }

    /**
     * Builds the SQL for the given owner ("" for none).
     **/
    String getSQL(final String owner) {
        return "INSERT INTO " + table(owner, table) + " VALUES ("
               + String.join(", ", java.util.Collections.nCopies(nColumns, "?")) + ")";
    }
}
