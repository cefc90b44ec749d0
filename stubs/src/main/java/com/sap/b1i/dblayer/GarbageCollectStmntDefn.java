/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the definition of a garbage collection (rows of one table that no row of another references).
 */
package com.sap.b1i.dblayer;

/**
 * Defines the removal of the rows of table1 whose key column no row of table2 references.
 **/
public class GarbageCollectStmntDefn extends StmntDefn {

    private final String table1;
    private final String keyCol;
    private final String table2;
    private final String refCol;
    final boolean limited;

    /**
     * Constructor of the unlimited collection.
     * @param name    name the statement is requested by
     * @param table1  the table to clean
     * @param cols    "key column of table1, referencing column of table2"
     * @param table2  the referencing table
     * @param orphans true: delete the rows of table1 that no row of table2 references (the only
     *                use)
     **/
    public GarbageCollectStmntDefn(final String name, final String table1, final String cols,
                                   final String table2, final boolean orphans) {
        this(name, table1, cols, table2, orphans, false);
    }

    /**
     * Constructor
     * @param name    name the statement is requested by
     * @param table1  the table to clean
     * @param cols    "key column of table1, referencing column of table2"
     * @param table2  the referencing table
     * @param orphans true: delete the rows of table1 that no row of table2 references
     * @param limited true: the statement honours GarbageCollectStmnt.setMaxRows
     **/
    public GarbageCollectStmntDefn(final String name, final String table1, final String cols,
                                   final String table2, final boolean orphans,
                                   final boolean limited) {
        super(name);
        String[] c = tokens(cols);
        this.table1 = table1;
        this.keyCol = c[0];
        this.table2 = table2;
        this.refCol = c[1];
        this.limited = limited;
    }

    /**
     * The condition selecting the orphans: NOT EXISTS (SELECT 1 FROM T2 WHERE T2.ref = T1.key).
     **/
    private String orphans(final String owner) {
        return "NOT EXISTS (SELECT 1 FROM " + table(owner, table2) + " WHERE "
               + table(owner, table2 + "." + refCol) + " = "
               + table(owner, table1 + "." + keyCol) + ")";
    }

    /**
     * DELETE FROM T1 WHERE orphan; the unlimited collection.
     **/
    String getDeleteAllSQL(final String owner) {
        return "DELETE FROM " + table(owner, table1) + " WHERE " + orphans(owner);
    }

    /**
     * SELECT key FROM T1 WHERE orphan; the first step of the limited collection.
     **/
    String getSelectSQL(final String owner) {
        return "SELECT " + keyCol + " FROM " + table(owner, table1) + " WHERE " + orphans(owner);
    }

    /**
     * DELETE FROM T1 WHERE key = ? AND orphan; the second step of the limited collection.
     **/
    String getDeleteOneSQL(final String owner) {
        return "DELETE FROM " + table(owner, table1) + " WHERE " + keyCol + " = ? AND "
               + orphans(owner);
    }
}
