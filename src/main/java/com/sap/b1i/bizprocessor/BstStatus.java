/*
 * Collects statistics about the bizstore index and document tables over a DBLayer connection and
 * renders them as a nested XML status document. Each nested executor class registers one named
 * select definition with DBLayer in its static initializer and fetches the prepared statement by
 * that name from the connection. DBLayer then calls it back to bind parameters in setSelCriteria
 * and to read rows in evalResultSet, and the outcome lands in a long field or in a TreeSet
 * supplied by the caller. The entry point bststatus runs the bizstore-wide counts, then descends
 * through datasets, groups and aliases as far as the requested level asks, each step iterating the
 * sorted name set gathered one level up. Any SQLException is rethrown as an IOException carrying
 * only the exception's text.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.dblayer.DBReadStmntExecutor;
import com.sap.b1i.dblayer.SelectStmnt;
import com.sap.b1i.dblayer.SelectStmntDefn;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

/**
BstStatus renders some statistics on the contents of a
Bizstore into a XML document. 
*/
class BstStatus
{
	// the lineseparator of the platform we are running on,
	// used by the toString() methods
	private static String crlf = System.getProperty("line.separator");
	
	// table names
	private static final String BZSTIDXH = "BZSTIDXH";
	/**
	 * Every statement below except SEL_BSTSTAT_ALL names both index tables together with the
	 * BZSTIDXH.PKEYGUID / BZSTIDXP.FKEYGUID pair as its join; BZSTDOC is read only by the total
	 * row count.
	 */
	private static final String BZSTIDXP = "BZSTIDXP";
	private static final String BZSTDOC = "BZSTDOC";
	// field names
	private static final String PKEYGUID = "PKEYGUID";
	private static final String FKEYGUID = "FKEYGUID";
	private static final String DATASET = "DATASET";
	private static final String DGROUP = "DGROUP";
	private static final String KEYALIAS = "KEYALIAS";
	private static final String KEYVALUE = "KEYVALUE";
	private static final String UNIQALIAS = "UNIQALIAS";
	private static final String DOCGUID = "DOCGUID";
	private static final String ATTRIBUTES = "ATTRIBUTES";
	private static final String DOCDATA = "DOCDATA";
	
	/**
	helper class collecting all datasets
	*/
	private static class BST_DSS implements DBReadStmntExecutor
	{
		/**
		 * Replaced in the constructor by the caller's set, so the dataset names read from the rows
		 * end up in the set that bststatus sizes and later iterates; the TreeSet keeps them sorted
		 * and free of duplicates.
		 */
		private TreeSet results = new TreeSet();
		/**
		SELECT DISTINCT DATASET 
		FROM BZSTIDXH BZSTIDXP
		WHERE BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
		*/		
		static
		{
			// A static initializer runs once, when the class is first initialized, and Java
			// guarantees that happens before the first constructor call, so this definition is
			// always registered before the constructor looks it up by the same name. The trailing
			// -1, commented as all, matches evalResultSet looping over every row.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				"SEL_BSTSTAT_DSS", 
				BZSTIDXH+" "+BZSTIDXP,
				DATASET,
				BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
				"DATASET", "JO", -1 // all 
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		/**
		 * All work happens inside the constructor: the statement is looked up, a missing one
		 * raises SQLException, and execute runs with this object as the callback, so the caller
		 * only needs the side effect on the supplied set.
		 */
		private BST_DSS(TreeSet results, DBLayer.DBConnection conn) throws
		SQLException
		{
			this.results = results;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_DSS");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_DSS ???");
			sel.execute(this, 0);
		}
		// no selection criteria
		public void setSelCriteria(PreparedStatement stmnt)					throws SQLException
		{
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			// Locks the shared set, the same lock toString takes, while rows are added to it.
			synchronized(results)
			{
				while (res.next())
				{
					String dataset = res.getString(1);
					results.add(dataset);
				}
			}
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("results (key-values):");
			res.append(crlf);
			synchronized(results)
			{
				res.append(results.toString());
				res.append(crlf);
			}
			return res.toString();
		}
	}
	
	/**
	helper class counting the groups
	*/
	private static class BST_GRP implements DBReadStmntExecutor
	{
		/**
		 * Holds -1 until evalResultSet reads a row, so a query that returns no row leaves -1 for
		 * the caller.
		 */
		private long result;
		/**
		select count(DISTINCT(DGROUP)) DGROUP
		from BZSTIDXH BZSTIDXP
		where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
		*/		
		static
		{
			// Counts distinct DGROUP values over the joined index tables as a single aggregate
			// row; because only the group name is counted, a name used in two datasets contributes
			// one to the total.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				"SEL_BSTSTAT_GRP", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXH+"."+DGROUP+"))",
				"", "", "", 
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		private BST_GRP(DBLayer.DBConnection conn) throws
		SQLException
		{
			// Reset before executing so a missing row shows up as -1, which bststatus writes
			// verbatim into the groups attribute.
			result = -1;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_GRP");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_GRP ???");
			sel.execute(this, 0); // single select
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt)					throws SQLException
		{
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			// The aggregate yields one row, so only the first row is read; an empty result keeps
			// the -1 set in the constructor.
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}
	
	/**
	number of documents with the current revision:
	select count(DISTINCT(DOCGUID)) DOCGUID
	from BIZSTORE.BZSTIDXH BIZSTORE.BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and UNIQALIAS='U' and DOCGUID like 'D%'
	*/
	private static class BST_DOC implements DBReadStmntExecutor
	{
		private long result;
		static
		{
			// The field list UNIQALIAS DOCGUID and the operators EQ LI line up, in order, with the
			// two parameters bound in setSelCriteria: parameter 1 tests UNIQALIAS for equality and
			// parameter 2 feeds the LIKE on DOCGUID.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_BSTDOC", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXP+"."+DOCGUID+"))",
				UNIQALIAS+" DOCGUID",
				"", "EQ LI", 
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		private BST_DOC(DBLayer.DBConnection conn) throws
		SQLException
		{
			result = -1;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_BSTDOC");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_BSTDOC ???");
			sel.execute(this, 0); // single select
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
				// Only rows with UNIQALIAS U are counted, and D% is a LIKE prefix pattern, so only
				// DOCGUID values that begin with D match; the distinct count then gives one per
				// matching document.
				stmnt.setString(1, "U"); // UNIQALIAS=:1:
				stmnt.setString(2, "D%"); // DOCGUID like :2: 
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}		
	}

	/**
	number of documents and history revisions:
	select count(*) 
	from BZSTDOC
	*/
	private static class BST_ALL implements DBReadStmntExecutor
	{
		/**
		 * Counts every row of BZSTDOC, covering current and history revisions alike; bststatus
		 * subtracts the BST_DOC count from it to get the history figure.
		 */
		private long result;
		static
		{
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_ALL", 
				BZSTDOC,
				"count(*)",
				"", "", "",
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		private BST_ALL(DBLayer.DBConnection conn) throws
		SQLException
		{
			// Reset so that an empty result reaches the caller as -1 rather than as an
			// uninitialized zero.
			result = -1;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_ALL");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_ALL ???");
			sel.execute(this, 0); // single select
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			// do nothing
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}	

	/**
	count number of unique/nonunique keys:	
	select count(*)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and UNIQALIAS=:1:
	*/
	private static class BST_xKeys implements DBReadStmntExecutor
	{
		/**
		 * Unlike the executors above, the statement is kept in a field so one instance can run it
		 * repeatedly, once per UNIQALIAS value.
		 */
		private SelectStmnt sel = null;
		private boolean ukey = true;
		private long result = -1;

		static
		{
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_XKEYS", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(*)", "UNIQALIAS", "", "EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_xKeys(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_XKEYS");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_XKEYS ???");
		}
		/**
		 * The flag is stored before execute because DBLayer calls setSelCriteria back during
		 * execute, and that callback reads it. Resetting result keeps one call's count from
		 * leaking into the next: getResult(true) might return 40, and getResult(false) then starts
		 * again from -1 before binding N.
		 */
		public long getResult(boolean ukey) throws SQLException
		{
			result = -1;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			// true maps to U and false to N; no other UNIQALIAS value is ever bound here.
			if (ukey) stmnt.setString(1, "U");
			else stmnt.setString(1, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("ukey: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}
	
	/**
	count number of unique/nonunique aliases:	
	select count(DISTINCT(KEYALIAS))
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and UNIQALIAS=:1:
	*/
	private static class BST_xAliases implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private boolean ukey = true;
		private long result = -1;

		static
		{
			// Same join and single UNIQALIAS parameter as SEL_BSTSTAT_XKEYS, but counts distinct
			// KEYALIAS values instead of rows.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_XALIASES", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXH+"."+KEYALIAS+"))", 
					UNIQALIAS, "", "EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_xAliases(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_XALIASES");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_XALIASES ???");
		}
		/**
		 * Works exactly like BST_xKeys.getResult: flag first, because setSelCriteria reads it
		 * during execute, then result reset to -1 so an empty result is recognisable.
		 */
		public long getResult(boolean ukey) throws SQLException
		{
			result = -1;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			if (ukey) stmnt.setString(1, "U");
			else stmnt.setString(1, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("unique: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}
	
	/**
	groups per dataset:
	select DISTINCT(DGROUP)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1:
	order by 1 
	*/
	private static class DSS_GRP implements DBReadStmntExecutor
	{
		/**
		 * Bound as parameter 1, the only parameter of this statement.
		 */
		private String dataset = "";
		private TreeSet results = new TreeSet();
		static
		{
			// Selects DGROUP, filters by DATASET with EQ, names DGROUP as the ordering field and
			// uses -1 for all rows, which is why evalResultSet loops instead of reading a single
			// row.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_DSSGRP", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				DGROUP, DATASET, DGROUP, "EQ",
				-1 // all selstmnts 
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		/**
		 * Fills the caller's set as a side effect during construction; datasets() later reads that
		 * set's size and hands it to groups() for iteration.
		 */
		private DSS_GRP(String dataset, TreeSet results, DBLayer.DBConnection conn) 
		throws SQLException
		{
			this.dataset = dataset;
			this.results = results;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_DSSGRP");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_DSSGRP ???");
			sel.execute(this, 0); // all
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			stmnt.setString(1, dataset); 
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			// Locks the caller's set while group names are added; duplicates collapse because the
			// TreeSet ignores equal strings.
			synchronized(results)
			{
				while (res.next())
				{
					String group = res.getString(1);
					results.add(group);
				}
			}
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("results (key-values):"); 
			res.append(crlf);
			synchronized(results)
			{
				res.append(results.toString());
				res.append(crlf);
			}
			return res.toString();
		}
	}	
	
	/**
	number of documents per dataset:
	select count(DISTINCT(DOCGUID)) DOCGUID
	from BIZSTORE.BZSTIDXH BIZSTORE.BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and UNIQALIAS='U' and DOCGUID like 'D%'
	*/
	private static class DSS_DOC implements DBReadStmntExecutor
	{
		private String dataset = "";
		private long result = -1;
		static
		{
			// Three field names with operators EQ EQ LI correspond, in order, to the three
			// parameters bound in setSelCriteria: dataset, U and the D% prefix pattern.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_DSSDOC", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXP+"."+DOCGUID+"))",
				DATASET+" "+UNIQALIAS+" "+DOCGUID, 
				"", "EQ EQ LI", 
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		private DSS_DOC(String dataset, DBLayer.DBConnection conn) throws
		SQLException
		{
			this.dataset = dataset;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_DSSDOC");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_DSSDOC ???");
			// Runs immediately, so getResult only returns the value stored during construction.
			sel.execute(this, 0); // all
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
				// Same document filter as BST_DOC, narrowed to one dataset, so a dataset's
				// documents count is at most the bizstore-wide figure.
				stmnt.setString(1, dataset); // DATASET=:1: 
				stmnt.setString(2, "U"); // UNIQALIAS=:2:
				stmnt.setString(3, "D%"); // DOCGUID like :3:
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}		
	}

	/**
	count number of unique/nonunique keys per dataset:
	select count(*)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and UNIQALIAS=:2:
	*/
	private static class BST_DSSxKeys implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private String dataset = "";
		private boolean ukey = true;
		private long result = -1;

		static
		{
			// Field names DATASET and UNIQALIAS with EQ EQ match parameter 1 (dataset) and
			// parameter 2 (U or N) in setSelCriteria.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_DSSXKEYS", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(*)", DATASET+" "+UNIQALIAS, "", "EQ EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_DSSxKeys(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_DSSXKEYS");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_DSSXKEYS ???");
		}
		/**
		 * datasets() creates one instance per dataset and calls this twice, true then false;
		 * dataset and flag are stored first because setSelCriteria reads both during execute.
		 */
		public long getResult(String dataset, boolean ukey) throws SQLException
		{
			result = -1;
			this.dataset = dataset;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			stmnt.setString(1, dataset);
			if (ukey) stmnt.setString(2, "U");
			else stmnt.setString(2, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("ukey: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}	
	
	/**
	count number of unique/nonunique aliases per dataset:	
	select count(DISTINCT(KEYALIAS))
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and UNIQALIAS=:2:
	*/
	private static class BST_DSSxAliases implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private String dataset = "";
		private boolean ukey = true;
		private long result = -1;

		static
		{
			// Per-dataset variant of SEL_BSTSTAT_XALIASES: counts distinct KEYALIAS values with
			// parameters DATASET then UNIQALIAS.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_DSSXALIASES", 
				BZSTIDXH, BZSTIDXP, 
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXH+"."+KEYALIAS+"))", 
					DATASET+" "+UNIQALIAS, "", "EQ EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_DSSxAliases(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_DSSXALIASES");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_DSSXALIASES ???");
		}
		/**
		 * Same ordering as the other getResult methods: state first for the callback, result reset
		 * to -1 so an empty result is visible.
		 */
		public long getResult(String dataset, boolean ukey) throws SQLException
		{
			result = -1;
			this.dataset = dataset;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			stmnt.setString(1, dataset); 
			if (ukey) stmnt.setString(2, "U"); 
			else stmnt.setString(2, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("unique: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}		

	/**
	number of documents per group:
	select count(DISTINCT(DOCGUID)) DOCGUID
	from BIZSTORE.BZSTIDXH BIZSTORE.BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and DGROUP=:2: 
	and UNIQALIAS='U' and DOCGUID like 'D%'
	*/
	private static class GRP_DOC implements DBReadStmntExecutor
	{
		private String dataset = "";
		private String group = "";
		private long result = -1;
		static
		{
			// Four field names with EQ EQ EQ LI match the four parameters bound in setSelCriteria:
			// dataset, group, U and the D% pattern.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_GRPDOC", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXP+"."+DOCGUID+"))",
				DATASET+" "+DGROUP+" "+UNIQALIAS+" "+DOCGUID, 
				"", "EQ EQ EQ LI", 
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		/**
		 * Executes in the constructor with both filter values already stored, since setSelCriteria
		 * reads them during execute.
		 */
		private GRP_DOC(String dataset, String group, 
		DBLayer.DBConnection conn) throws
		SQLException
		{
			this.dataset = dataset;
			this.group = group;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_GRPDOC");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_GRPDOC ???");
			sel.execute(this, 0); // all
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
				// Binding order must follow the order of the field names in the definition string
				// above, as the inline placeholders show.
				stmnt.setString(1, dataset); // DATASET=:1: 
				stmnt.setString(2, group); // DGROUP=:2: 
				stmnt.setString(3, "U"); // UNIQALIAS=:3:
				stmnt.setString(4, "D%"); // DOCGUID like :4: 
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("group: "); 
			res.append(group);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}		
	}

	/**
	number of unique/nonunique keys per group:
	select count(*)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and DGROUP=:2: and UNIQALIAS=:3:
	*/
	private static class BST_GRPxKeys implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private String dataset = "";
		private String group = "";
		private boolean ukey = true;
		private long result = -1;

		static
		{
			// Counts rows for one dataset, one group and one UNIQALIAS value; parameters follow
			// the field order DATASET, DGROUP, UNIQALIAS.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_GRPXKEYS", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(*)", 
				DATASET+" "+DGROUP+" "+UNIQALIAS, "", "EQ EQ EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_GRPxKeys(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_GRPXKEYS");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_GRPXKEYS ???");
		}
		/**
		 * groups() calls this twice per group on one instance, true then false; all three filters
		 * are stored before execute for the callback.
		 */
		public long getResult(String dataset, String group, boolean ukey) 
		throws SQLException
		{
			result = -1;
			this.dataset = dataset;
			this.group = group;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			stmnt.setString(1, dataset);
			stmnt.setString(2, group);
			if (ukey) stmnt.setString(3, "U");
			else stmnt.setString(3, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("group: ");
			res.append(group);
			res.append(crlf);
			res.append("ukey: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}
	
	/**
	list unique/nonunique aliases per group:	
	select DISTINCT(KEYALIAS)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and DGROUP=:2: and UNIQALIAS=:3:
	order by 1
	*/
	private static class BST_GRPxAliases implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private String dataset = "";
		private String group = "";
		private boolean ukey = true;
		/**
		 * Overwritten by each getResult call, so the rows go into whichever set the caller passes
		 * in.
		 */
		private TreeSet results = new TreeSet();

		static
		{
			// Lists KEYALIAS values for one dataset, group and UNIQALIAS, ordered by KEYALIAS,
			// with -1 for all rows; evalResultSet therefore loops over every row.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_GRPXALIASES", 
				BZSTIDXH, BZSTIDXP, 
				"JO", PKEYGUID, FKEYGUID, "EQ",
				KEYALIAS,
					DATASET+" "+DGROUP+" "+UNIQALIAS,
					KEYALIAS, "EQ EQ EQ", -1 // all rows
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_GRPxAliases(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_GRPXALIASES");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_GRPXALIASES ???");
		}
		/**
		 * groups() fills ualiases and naliases from one instance by passing a different set on
		 * each call. Rows are only ever added, never cleared, so a set passed to two calls would
		 * hold the union of both.
		 */
		public void getResult(String dataset, String group, 
		TreeSet results, boolean ukey) 
		throws SQLException
		{
			this.dataset = dataset;
			this.group = group;
			this.results = results;
			this.ukey = ukey;
			// this selstmnt is defined as "return all rows" (see definition above)
			sel.execute(this, 0); // evalResultSet(...) collects all rows
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			stmnt.setString(1, dataset); 
			stmnt.setString(2, group);
			if (ukey) stmnt.setString(3, "U");
			else stmnt.setString(3, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			// Locks the caller's set while alias names are added; equal names collapse in the
			// TreeSet.
			synchronized(results)
			{
				while (res.next())
				{
					String alias = res.getString(1);
					results.add(alias);
				}
			}
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("group: "); 
			res.append(group);
			res.append(crlf);
			res.append("unique: "+ukey);
			res.append(crlf);
			res.append("results (key-values):");
			res.append(crlf);
			synchronized(results)
			{
				res.append(results.toString());
				res.append(crlf);
			}
			return res.toString();
		}
	}
	
	/**
	number of documents per alias:
	select count(DISTINCT(DOCGUID)) DOCGUID
	from BIZSTORE.BZSTIDXH BIZSTORE.BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and DGROUP=:2: 
	and KEYALIAS=:3: and UNIQALIAS=:4: and DOCGUID like 'D%'
	*/
	private static class ALS_DOC implements DBReadStmntExecutor
	{
		private String dataset = "";
		private String group = "";
		private String alias = "";
		private boolean unique = true;
		private long result = -1;
		static
		{
			// Five field names with EQ EQ EQ EQ LI match the five parameters bound in
			// setSelCriteria, ending with the D% pattern on DOCGUID.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_ALSDOC", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(DISTINCT(%DBOWNER%."+BZSTIDXP+"."+DOCGUID+"))",
				DATASET+" "+DGROUP+" "+KEYALIAS+" "+UNIQALIAS+" "+DOCGUID, 
				"", "EQ EQ EQ EQ LI", 
				0 // all - single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		/**
		 * The unique flag chooses U or N for UNIQALIAS, so the document count belongs to the same
		 * alias set, unique or non-unique, that the alias name came from.
		 */
		private ALS_DOC(String dataset, String group, String alias, 
			boolean unique, DBLayer.DBConnection conn) throws
		SQLException
		{
			this.dataset = dataset;
			this.group = group;
			this.alias = alias;
			this.unique = unique;
			SelectStmnt sel = conn.getSelectStmnt("SEL_BSTSTAT_ALSDOC");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_ALSDOC ???");
			sel.execute(this, 0); // all
		}
		public long getResult()
		{
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			// DATASET=:1:
			stmnt.setString(1, dataset); 
			// DGROUP=:2:
			stmnt.setString(2, group); 
			// KEYALIAS=:3:
			stmnt.setString(3, alias); 
			// UNIQALIAS=:4: (unique/nonunique)
			if (unique) stmnt.setString(4, "U");
			else stmnt.setString(4, "N");
			// DOCGUID like :5: 
			stmnt.setString(5, "D%"); 
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("group: "); 
			res.append(group);
			res.append(crlf);
			res.append("alias: ");
			res.append(alias);
			res.append(crlf);
			res.append("unique: "+unique);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
		
	}
	
	/**
	number of keys per unique/nonunique alias:
	select count(*)
	from BZSTIDXH BZSTIDXP
	where BZSTIDXH.PKEYGUID=BZSTIDXP.FKEYGUID
	and DATASET=:1: and DGROUP=:2: and KEYALIAS=:3:
	and UNIQALIAS=:4:
	*/
	private static class BST_ALSxKeys implements DBReadStmntExecutor
	{
		private SelectStmnt sel = null;
		private String dataset = "";
		private String group = "";
		private String alias = "";
		private boolean ukey = true;
		private long result = -1;

		static
		{
			// Counts rows for one alias within one dataset and group and one UNIQALIAS value; the
			// four EQ operators match the four parameters in field order.
			SelectStmntDefn defn = new SelectStmntDefn
			(
				// see field constants up there...
				"SEL_BSTSTAT_ALSXKEYS", 
				BZSTIDXH, BZSTIDXP,
				"JO", PKEYGUID, FKEYGUID, "EQ",
				"count(*)", 
				DATASET+" "+DGROUP+" "+KEYALIAS+" "+UNIQALIAS, "", 
				"EQ EQ EQ EQ",
				0 // single SelDef
			);	
			DBLayer.registerSelectStmntDefn(defn);
		}
		
		private BST_ALSxKeys(DBLayer.DBConnection conn) throws
		SQLException
		{
			sel = conn.getSelectStmnt("SEL_BSTSTAT_ALSXKEYS");
			if (sel==null) throw new 
			SQLException("SEL_BSTSTAT_ALSXKEYS ???");
		}
		/**
		 * aliases() creates a fresh instance per alias and calls this once; the state is stored
		 * first because setSelCriteria reads it during execute.
		 */
		public long getResult(String dataset, String group, 
			String alias, boolean ukey) 
		throws SQLException
		{
			result = -1;
			this.dataset = dataset;
			this.group = group;
			this.alias = alias;
			this.ukey = ukey;
			sel.execute(this, 0);
			return result;
		}
		public void setSelCriteria(PreparedStatement stmnt) 
		throws SQLException
		{
			// DATASET=:1:
			stmnt.setString(1, dataset);
			// DGROUP=:2:
			stmnt.setString(2, group);
			// KEYALIAS=:3:
			stmnt.setString(3, alias);
			// UNIQALIAS=:4:
			if (ukey) stmnt.setString(4, "U");
			else stmnt.setString(4, "N");
		}		
		public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
		throws SQLException
		{
			if (res.next()) result = res.getLong(1);
		}
		public String toString()
		{
			StringBuffer res = new StringBuffer();
			res.append("dataset: "); 
			res.append(dataset);
			res.append(crlf);
			res.append("group: "); 
			res.append(group);
			res.append(crlf);
			res.append("alias: ");
			res.append(alias);
			res.append(crlf);
			res.append("ukey: "+ukey);
			res.append(crlf);
			res.append("result: "+result);
			res.append(crlf);
			return res.toString();
		}
	}
	
  // main entry point for bizstore status ---------------------------------
  
  /**
  @param level one of <i>bizstore</i>, <i>datasets</i>, <i>groups</i> or
  <i>aliases</i>; each level adds more details (and larger documents),
  any other value falls back to <i>bizstore</i>.
  @param conn the db connection
  */
  static String bststatus(String level, DBLayer.DBConnection conn) 
  throws IOException
  {
  	// Any unrecognised value, including a differently cased one such as Groups, since equals is
  	// case-sensitive, becomes bizstore and so produces only the root element. A null level throws
  	// NullPointerException at the first equals call.
  	if (!level.equals("bizstore") && !level.equals("datasets") 
  	&& !level.equals("groups") && !level.equals("aliases"))
  	{
  		level = "bizstore";
  	}
  	
  	// get all info... we need it all anyway ;-)
  	TreeSet dss = new TreeSet();
  	// The -1 defaults are overwritten by the getResult values inside the try; a failing query
  	// leaves the method through IOException, so -1 reaches the document only when a query returns
  	// no row.
  	long grps = -1;
  	long docs = -1;
  	long all = -1;
  	long ukeys = -1;
  	long nkeys = -1;
  	long ualiases = -1;
  	long naliases = -1;
  	
	try
	{
  	// The instance is discarded: its constructor ran the query and filled dss as a side effect.
  	new BST_DSS(dss, conn);
		BST_GRP grpExec = new BST_GRP(conn);
		grps = grpExec.getResult();
  	BST_DOC docExec = new BST_DOC(conn);
		docs = docExec.getResult();
  	BST_ALL allExec = new BST_ALL(conn);
		all = allExec.getResult();		
  	// One executor runs the same statement twice, first for U and then for N.
  	BST_xKeys xKeysExec = new BST_xKeys(conn);
		ukeys = xKeysExec.getResult(true);
		nkeys = xKeysExec.getResult(false);
		BST_xAliases xAliasesExec = new BST_xAliases(conn);
		ualiases = xAliasesExec.getResult(true);
		naliases = xAliasesExec.getResult(false);
	} 
	catch(SQLException ex) { throw new IOException(ex.toString()); }
  	
  	// The root element is bizstore, declared with UTF-8 and the bizatoms default namespace; the
  	// remaining attributes are appended to this root tag.
  	XMLTagAssembler oDoc = new XMLTagAssembler(
  		"bizstore", "UTF-8",
			"xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",
			500);
	oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	oDoc.appendAttribute("xsi:schemaLocation",
	"urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/bststatus.xsd");
	oDoc.appendAttribute("schemaversion", "1.0");
  	oDoc.appendAttribute("level", level);
  	// The datasets figure is the size of the collected name set, while groups comes from the SQL
  	// distinct count of DGROUP across every dataset.
  	oDoc.appendAttribute("datasets", ""+dss.size());
  	oDoc.appendAttribute("groups", ""+grps);
  	oDoc.appendAttribute("documents", ""+docs);
  	// The history figure is all BZSTDOC rows minus the documents with the current revision: with
  	// all 150 and docs 120 the attribute reads 30. If docs stayed -1, the result would be all plus
  	// one.
  	oDoc.appendAttribute("history", ""+(all-docs));
  	oDoc.appendAttribute("ukeys", ""+ukeys);
  	oDoc.appendAttribute("nkeys", ""+nkeys);
  	oDoc.appendAttribute("ualiases", ""+ualiases);
  	oDoc.appendAttribute("naliases", ""+naliases);
  	// Only levels below bizstore add nested dataset elements, and these must be attached before
  	// the root is closed.
  	if (!level.equals("bizstore")) datasets(level, dss, oDoc, conn);
  	// Closed only after every nested tag has been attached and closed; the string result is read
  	// after this.
  	oDoc.close();

    return oDoc.getResult().toString();
  }
  
  /**
   * Writes one dataset element per name in dss and, for the groups and aliases levels, the nested
   * group elements too; it runs the per-dataset queries on the same connection.
   */
  private static void datasets(String level, TreeSet dss, XMLTagAssembler ass, 
  DBLayer.DBConnection conn)
	throws IOException
	{
		// TreeSet iteration yields dataset names in ascending string order, so the XML children
		// appear sorted.
		for (Iterator it=dss.iterator(); it.hasNext();)
		{
			// get the info in a nested loop..
			TreeSet groups = new TreeSet();
			String dataset = (String)it.next();
			long docs = -1;
			long ukeys = -1;
			long nkeys = -1;
			long ualiases = -1;
			long naliases = -1;
			try
			{
				// Fills groups for this dataset; its size becomes the groups attribute, and
				// groups() iterates over it.
				new DSS_GRP(dataset, groups, conn);
				DSS_DOC docExec = new DSS_DOC(dataset, conn);
				docs = docExec.getResult();
				// New executors are created for every dataset, so each loop pass looks up the
				// named statements on the connection again.
				BST_DSSxKeys dssKeysExec = new BST_DSSxKeys(conn);
				ukeys = dssKeysExec.getResult(dataset, true);
				nkeys = dssKeysExec.getResult(dataset, false);
				BST_DSSxAliases dssAliasesExec = new BST_DSSxAliases(conn);
				ualiases = dssAliasesExec.getResult(dataset, true);
				naliases = dssAliasesExec.getResult(dataset, false);
			} 
			catch(SQLException ex) { throw new IOException(ex.toString()); }
	
			// render the stuff (below bizstore-node)
			XMLTagAssembler curr = ass.attachTag("dataset");
			// Attributes are appended to the child before any grandchild is attached under it.
			curr.appendAttribute("name", dataset);
  		curr.appendAttribute("groups", ""+groups.size());
  		curr.appendAttribute("documents", ""+docs);
  		curr.appendAttribute("ukeys", ""+ukeys);
  		curr.appendAttribute("nkeys", ""+nkeys);
  		curr.appendAttribute("ualiases", ""+ualiases);
  		curr.appendAttribute("naliases", ""+naliases);
  		// The aliases level also needs groups, because alias elements nest inside group elements.
  		if (level.equals("groups")||level.equals("aliases")) 
  		{
  			groups(level, dataset, groups, curr, conn);
  		}
			// Closed after its optional group children, keeping the nesting bizstore, dataset,
			// group intact.
			curr.close();
		}
	}
	
	/**
	 * Writes one group element per name in grp for the given dataset, running the per-group
	 * queries and, at the aliases level, the alias elements under each group.
	 */
	private static void groups(String level, String dataset, TreeSet grp, XMLTagAssembler ass,
	DBLayer.DBConnection conn)
	throws IOException
	{
		for (Iterator it=grp.iterator(); it.hasNext();)
		{
			// get the info in a nested loop..
			String group = (String)it.next();
			long docs = -1;
			long ukeys = -1;
			long nkeys = -1;
			// At this level the alias counts are sizes of the listed name sets rather than SQL
			// counts, and the same sets later drive aliases().
			TreeSet ualiases = new TreeSet();
			TreeSet naliases = new TreeSet();
			try
			{
				GRP_DOC grpDocExec = new GRP_DOC(dataset, group, conn);
				docs = grpDocExec.getResult();
				BST_GRPxKeys grpKeysExec = new BST_GRPxKeys(conn);
				ukeys = grpKeysExec.getResult(dataset, group, true);
				nkeys = grpKeysExec.getResult(dataset, group, false);
				BST_GRPxAliases grpAliasesExec = new BST_GRPxAliases(conn);
				// The first call binds U and the second binds N, each into its own set, so one
				// alias name can appear in both sets if rows of both kinds exist.
				grpAliasesExec.getResult(dataset, group, ualiases, true);
				grpAliasesExec.getResult(dataset, group, naliases, false);
			} 
			catch(SQLException ex) { throw new IOException(ex.toString()); }
	
			// render the stuff (below dataset-node)
			XMLTagAssembler curr = ass.attachTag("group");
			curr.appendAttribute("name", group);
  		curr.appendAttribute("documents", ""+docs);
  		curr.appendAttribute("ukeys", ""+ukeys);
  		curr.appendAttribute("nkeys", ""+nkeys);
  		curr.appendAttribute("ualiases", ""+ualiases.size());
  		curr.appendAttribute("naliases", ""+naliases.size());
  		// Unique aliases are written before non-unique ones, as ualias and nalias elements under
  		// the same group.
  		if (level.equals("aliases")) 
  		{
				// We return unique and non unique aliases
				// in unique /non-unique containers respectively.
  			aliases(dataset, group, ualiases, true, curr, conn);
  			aliases(dataset, group, naliases, false, curr, conn);
  		}
			curr.close();
		}
	}
	
	/**
	 * Writes one element per alias name for one dataset and group, tagged by the unique flag, with
	 * its document and key counts.
	 */
	private static void aliases(String dataset, String group, TreeSet aliases, 
			boolean unique, XMLTagAssembler ass, DBLayer.DBConnection conn)	
	throws IOException
	{
		// The tag is chosen once for the whole loop: ualias for the unique set, nalias otherwise.
		String tag="ualias";
		if (!unique) tag = "nalias";
		// Aliases come out in ascending order, the order the TreeSet iterates in.
		for (Iterator it=aliases.iterator(); it.hasNext();)
		{
			// get the info in a nested loop..
			String alias = (String)it.next();
			long docs = -1;
			long keys = -1;
			try
			{
				// Passes the same unique flag that selected this alias set, so both counts are
				// limited to rows with the matching UNIQALIAS.
				ALS_DOC alsDocExec = new ALS_DOC(dataset, group, alias, unique, conn);
				docs = alsDocExec.getResult();
				BST_ALSxKeys alsKeysExec = new BST_ALSxKeys(conn);
				keys = alsKeysExec.getResult(dataset, group, alias, unique);
			} 
			catch(SQLException ex) { throw new IOException(ex.toString()); }
	
			// render the stuff (below group-node)
			XMLTagAssembler curr = ass.attachTag(tag);
			// Only name, documents and keys are written; the element has no children and is closed
			// at once.
			curr.appendAttribute("name", alias);
  		curr.appendAttribute("documents", ""+docs);
  		curr.appendAttribute("keys", ""+keys);
			curr.close();
		}
	}

}
