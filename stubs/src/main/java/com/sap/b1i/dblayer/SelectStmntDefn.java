/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the definition of a select statement.
 */
package com.sap.b1i.dblayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a select by its parts; the SQL is
 * SELECT [DISTINCT] cols FROM tables [WHERE conditions] [ORDER BY cols].
 * Lists are blank separated. A flag of -1 selects DISTINCT rows, 0 plain rows.
 **/
public class SelectStmntDefn extends StmntDefn {

    private final String[] tables;
    private final String join1;
    private final String join2;
    private final String joinCond;
    private final String selCols;
    private final String condCols;
    private final String orderBy;
    private final String conds;
    private final boolean distinct;

    /**
     * Constructor
     * @param name      name the statement is requested by
     * @param tables    table names, e.g. "BZSTIDXH BZSTIDXP"
     * @param selCols   select items; %DBOWNER% stands for the owner
     * @param condCols  condition columns, bare or table-qualified
     * @param orderBy   order columns, a leading - means descending; "" for none
     * @param conds     condition codes EQ LT LE GE GT LI, JO joins two columns
     * @param flag      -1 for DISTINCT, 0 otherwise
     **/
    public SelectStmntDefn(final String name, final String tables, final String selCols,
                           final String condCols, final String orderBy, final String conds,
                           final int flag) {
        this(name, tokens(tables), null, null, null, selCols, condCols, orderBy, conds, flag);
    }

    /**
     * Constructor with the join of two tables spelled out: table1.joinCol1 joinCond
     * table2.joinCol2 comes before the other conditions.
     * @param name      name the statement is requested by
     * @param table1    first table
     * @param table2    second table
     * @param join      always "JO"
     * @param joinCol1  join column of table1
     * @param joinCol2  join column of table2
     * @param joinCond  comparison of the join columns, "EQ"
     * @param selCols   select items; %DBOWNER% stands for the owner
     * @param condCols  condition columns
     * @param orderBy   order columns, a leading - means descending; "" for none
     * @param conds     condition codes
     * @param flag      -1 for DISTINCT, 0 otherwise
     **/
    public SelectStmntDefn(final String name, final String table1, final String table2,
                           final String join, final String joinCol1, final String joinCol2,
                           final String joinCond, final String selCols, final String condCols,
                           final String orderBy, final String conds, final int flag) {
        this(name, new String[] {table1, table2}, table1 + "." + joinCol1,
             table2 + "." + joinCol2, joinCond, selCols, condCols, orderBy, conds, flag);
    }

    private SelectStmntDefn(final String name, final String[] tables, final String join1,
                            final String join2, final String joinCond, final String selCols,
                            final String condCols, final String orderBy, final String conds,
                            final int flag) {
        super(name);
        this.tables = tables;
        this.join1 = join1;
        this.join2 = join2;
        this.joinCond = joinCond;
        this.selCols = selCols;
        this.condCols = condCols;
        this.orderBy = orderBy;
        this.conds = conds;
        this.distinct = flag == -1;
    }

    /**
     * Builds the SQL for the given owner ("" for none).
     **/
    String getSQL(final String owner) {
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        String cols = String.join(", ", tokens(selCols));
        sql.append(owner.isEmpty() ? cols.replace("%DBOWNER%.", "")
                                   : cols.replace("%DBOWNER%", owner));
        List<String> names = new ArrayList<>();
        for (String t : tables) {
            names.add(table(owner, t));
        }
        sql.append(" FROM ").append(String.join(", ", names));
        List<String> terms = new ArrayList<>();
        if (join1 != null) {
            terms.add(column(owner, join1) + " " + operator(joinCond) + " " + column(owner, join2));
        }
        conditions(owner, condCols, conds, terms);
        sql.append(where(terms));
        List<String> order = new ArrayList<>();
        for (String col : tokens(orderBy)) {
            order.add(col.startsWith("-") ? column(owner, col.substring(1)) + " DESC"
                                          : column(owner, col));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        return sql.toString();
    }
}
