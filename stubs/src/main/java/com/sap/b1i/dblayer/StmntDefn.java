/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the common part of the statement definitions and the SQL building helpers.
 */
package com.sap.b1i.dblayer;

import java.util.List;

/**
 * A named statement definition. The SQL is built when a statement is requested, because the
 * owner (schema) is known only after DBLayer.registerRDBMS.
 **/
abstract class StmntDefn {

    final String name;

    StmntDefn(final String name) {
        this.name = name;
    }

    /**
     * Splits a blank separated list; an empty string gives no tokens.
     **/
    static String[] tokens(final String list) {
        String trimmed = list.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /**
     * The table name with the owner as schema prefix, if there is an owner.
     **/
    static String table(final String owner, final String table) {
        return owner.isEmpty() ? table : owner + "." + table;
    }

    /**
     * A column; a table-qualified column (T.C) gets the owner prefix too.
     **/
    static String column(final String owner, final String col) {
        return col.indexOf('.') > 0 ? table(owner, col) : col;
    }

    /**
     * Walks the condition codes left to right with a pointer into the condition columns and adds
     * one term per code. JO takes two columns and binds nothing, every other code takes one
     * column and one ? parameter. Without codes every condition is EQ.
     **/
    static void conditions(final String owner, final String condCols, final String conds,
                           final List<String> terms) {
        String[] cols = tokens(condCols);
        String[] codes = conds == null ? null : tokens(conds);
        int c = 0;
        for (int i = 0; i < (codes == null ? cols.length : codes.length); i++) {
            String code = codes == null ? "EQ" : codes[i];
            String col = column(owner, cols[c++]);
            if (code.equals("JO")) {
                terms.add(col + " = " + column(owner, cols[c++]));
            } else {
                terms.add(col + " " + operator(code) + " ?");
            }
        }
    }

    /**
     * The SQL operator of a condition code.
     **/
    static String operator(final String code) {
        switch (code) {
            case "EQ": return "=";
            case "LT": return "<";
            case "LE": return "<=";
            case "GE": return ">=";
            case "GT": return ">";
            case "LI": return "LIKE";
            default: throw new IllegalArgumentException("unknown condition code " + code);
        }
    }

    /**
     * " WHERE t1 AND t2 ..." or "" for no terms.
     **/
    static String where(final List<String> terms) {
        return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
    }
}
