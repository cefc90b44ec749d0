/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the registry of the database and of the named statement definitions, and the connection.
 */
package com.sap.b1i.dblayer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database layer: one registered RDBMS, a global registry of statement definitions by name
 * and JDBC connections that hand out statements built from the definitions.
 **/
public class DBLayer {

    // the statement definitions by name; registering a name again replaces the definition
    private static final Map<String, StmntDefn> defns = new ConcurrentHashMap<>();
    // the connections not yet disposed, closed by shutdownRDBMS
    private static final List<DBConnection> open = new ArrayList<>();

    private static String driver = "";
    private static String url = "";
    private static String owner = "";
    private static String user = "";
    private static String pwd = "";

    /**
     * Registers the database the connections are opened to.
     * @param driver  JDBC driver class, "" if the driver registers itself
     * @param url     JDBC URL
     * @param owner   schema of the tables, "" for the user's default schema
     * @param user    user name
     * @param pwd     password
     **/
    public static synchronized void registerRDBMS(final String driver, final String url,
                                                  final String owner, final String user,
                                                  final String pwd) {
        DBLayer.driver = driver;
        DBLayer.url = url;
        DBLayer.owner = owner;
        DBLayer.user = user;
        DBLayer.pwd = pwd;
    }

    /**
     * Opens a connection to the registered database, with auto-commit off.
     * @return the connection
     * @throws SQLException if the driver is missing or the database refuses the connection
     **/
    public static synchronized DBConnection getDBConnection() throws SQLException {
        if (!driver.isEmpty()) {
            try {
                Class.forName(driver);
            }
            catch (ClassNotFoundException ex) {
                throw new SQLException("JDBC driver not found: " + driver, ex);
            }
        }
        Connection conn = DriverManager.getConnection(url, user, pwd);
        conn.setAutoCommit(false);
        DBConnection dbConn = new DBConnection(conn, owner);
        open.add(dbConn);
        return dbConn;
    }

    /**
     * Closes the connections still open; never throws.
     **/
    public static synchronized void shutdownRDBMS() {
        for (DBConnection dbConn : new ArrayList<>(open)) {
            try {
                dbConn.dispose();
            }
            catch (SQLException ex) {
                // nothing left to do at shutdown
            }
        }
        open.clear();
    }

    public static void registerSelectStmntDefn(final SelectStmntDefn defn) {
        defns.put(defn.name, defn);
    }

    public static void registerInsertStmntDefn(final InsertStmntDefn defn) {
        defns.put(defn.name, defn);
    }

    public static void registerUpdateStmntDefn(final UpdateStmntDefn defn) {
        defns.put(defn.name, defn);
    }

    public static void registerDeleteStmntDefn(final DeleteStmntDefn defn) {
        defns.put(defn.name, defn);
    }

    public static void registerGarbageCollectStmntDefn(final GarbageCollectStmntDefn defn) {
        defns.put(defn.name, defn);
    }

    /**
     * The registered definition of the given name and class, or null.
     **/
    private static <T extends StmntDefn> T lookup(final String name, final Class<T> kind) {
        StmntDefn defn = defns.get(name);
        return kind.isInstance(defn) ? kind.cast(defn) : null;
    }

    /**
     * The registered definition of the given name and class.
     * @throws SQLException if there is none
     **/
    private static <T extends StmntDefn> T require(final String name, final Class<T> kind)
        throws SQLException {
        T defn = lookup(name, kind);
        if (defn == null) {
            throw new SQLException("unknown statement " + name);
        }
        return defn;
    }

    /**
     * A JDBC connection with auto-commit off. Only Commit and Rollback end a transaction. The
     * statements it hands out synchronize their executions on this object, as do callers that
     * use the raw connection.
     **/
    public static class DBConnection {

        private final Connection conn;
        private final String owner;

        private DBConnection(final Connection conn, final String owner) {
            this.conn = conn;
            this.owner = owner;
        }

        /**
         * @param name  name of a registered SelectStmntDefn
         * @return the statement, or null for an unknown name
         **/
        public SelectStmnt getSelectStmnt(final String name) {
            SelectStmntDefn defn = lookup(name, SelectStmntDefn.class);
            return defn == null ? null : new SelectStmnt(this, defn.getSQL(owner));
        }

        /**
         * @param name  name of a registered InsertStmntDefn
         * @param n     unused (always 1)
         * @return the statement
         * @throws SQLException for an unknown name
         **/
        public InsertStmnt getInsertStmnt(final String name, final int n) throws SQLException {
            return new InsertStmnt(this, require(name, InsertStmntDefn.class).getSQL(owner));
        }

        /**
         * @param name  name of a registered UpdateStmntDefn
         * @param n     unused (always 1)
         * @return the statement
         * @throws SQLException for an unknown name
         **/
        public UpdateStmnt getUpdateStmnt(final String name, final int n) throws SQLException {
            return new UpdateStmnt(this, require(name, UpdateStmntDefn.class).getSQL(owner));
        }

        /**
         * @param name  name of a registered DeleteStmntDefn
         * @param n     unused (always 1)
         * @return the statement
         * @throws SQLException for an unknown name
         **/
        public DeleteStmnt getDeleteStmnt(final String name, final int n) throws SQLException {
            return new DeleteStmnt(this, require(name, DeleteStmntDefn.class).getSQL(owner));
        }

        /**
         * @param name  name of a registered GarbageCollectStmntDefn
         * @param n     unused (always 1)
         * @return the statement
         * @throws SQLException for an unknown name
         **/
        public GarbageCollectStmnt getGarbageCollectStmnt(final String name, final int n)
            throws SQLException {
            return new GarbageCollectStmnt(this, require(name, GarbageCollectStmntDefn.class),
                                           owner);
        }

        /**
         * Commits the transaction.
         * @throws SQLException on a database error
         **/
        public synchronized void Commit() throws SQLException {
            conn.commit();
        }

        /**
         * Rolls the transaction back.
         * @throws SQLException on a database error
         **/
        public synchronized void Rollback() throws SQLException {
            conn.rollback();
        }

        /**
         * Rolls back what is not committed and closes the connection.
         * @throws SQLException on a database error
         **/
        public void dispose() throws SQLException {
            synchronized (DBLayer.class) {
                open.remove(this);
            }
            synchronized (this) {
                if (!conn.isClosed()) {
                    try {
                        conn.rollback();
                    }
                    finally {
                        conn.close();
                    }
                }
            }
        }

        /**
         * @return the JDBC connection; callers synchronize on this DBConnection while using it
         **/
        public Connection getConnection() {
            return conn;
        }
    }
}
