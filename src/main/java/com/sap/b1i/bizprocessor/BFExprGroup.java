package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class groups BizFlow-Expressions together, allows evaluation against an
 * incoming document and the incoming BizFlow Properties and creates 'internal
 * properties' for this context.
 *
 */
public class BFExprGroup {

	/**
	 * Inner class describing a single BizFlow-Expression
	 */
	class BFExpression {

		// Whether the expression is
		// an XPath expression
		private boolean isXPath = true;
		// Whether the expression
		// might contain BizFlow-Properties
		private boolean hasBFProp = true;
		// The expression itself
		private String expr;
		// Strings for intermediate results
		private String pass1[] = null;
		/**
		 * Stays null until pass2() runs. pass1() resets it, so a non-null value always belongs to
		 * the current pass1 results.
		 */
		private String pass2[] = null;
		// Cyclic evaluation indicator
		private boolean cyclicEval = false;

		// Helper for iterating property names of a pass #1 result
		private Matcher ma = null;
		/**
		 * -1 means no property-name iteration is active. getNextPropName() returns null while it
		 * is -1.
		 */
		private int resIndex = -1;

		/**
		 * Constructor with BizFlow-expression or evaluation result as parameter
		 *
		 * @param expr
		 *            BF-expression or evaluation result
		 */
		private BFExpression(String expr) {

			// A leading '#' marks a constant and is stripped, so "#abc" becomes the constant "abc"
			// and "#" alone becomes the empty constant.
			if (expr.startsWith("#")) {
				this.expr = expr.substring(1);
			} else {
				this.expr = expr;
			}
			// This tests the original string, not the stripped one. Each XPath expression is
			// registered with the group's single splitter here, so that one sDoc.process() call
			// later yields the results for every expression.
			if (!expr.startsWith("#") && sDoc != null && expr.length() > 0) {
				sDoc.addXPathSValueExpression(expr);
			} else {
				// If expression starts with '#', is empty or there is no
				// splitter, it is used as a constant without XPath evaluation
				pass1 = new String[1];
				pass1[0] = this.expr;
				isXPath = false;
			}
		}

		/**
		 * Return whether the expressions is empty
		 *
		 * @return true if the empty
		 */
		public synchronized boolean empty() {

			if (expr.length() == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Initialize the iteration of BF-Property names
		 *
		 * @param resIndex
		 *            index of hit
		 * @return True if property-names can be iterated
		 */
		public synchronized boolean initPropIteration(int resIndex) {

			// A constant's single pass #1 result is its text. XPath expressions have none until
			// pass1() has run.
			if (pass1 == null) {
				return false;
			}
			if (resIndex < 0 || resIndex >= pass1.length) {
				return false;
			}
			this.resIndex = resIndex;
			// The matcher keeps its position between getNextPropName() calls, so each call returns
			// the following name in that hit.
			ma = bfp.matcher(pass1[resIndex]);
			return true;
		}

		/**
		 * Get the next property-name retrieved from result #1 of the evaluation
		 *
		 * @return Name of next property (<code>null</code> if iteration is not
		 *         initialized or no more elements)
		 */
		public synchronized String getNextPropName() {

			// pass1() resets resIndex to -1. A matcher over replaced results therefore cannot be
			// read after re-evaluation.
			if (resIndex < 0) {
				return null;
			}
			return retrievePropName(ma);
		}

		/**
		 * Get the result of the evaluation
		 *
		 * @return String array with the results (<code>null</code> if not yet
		 *         evaluated)
		 */
		public synchronized String[] getResults() {

			return pass2;
		}

		/**
		 * Get whether this expression is XPATH or constant
		 *
		 * @return true if this must evaluate as XPath
		 */
		public boolean mustEvalXPath() {

			return isXPath;
		}

		/**
		 * Get whether this expression might contain BizFlow-Properties
		 *
		 * @return true if this might contain BizFlow-Properties
		 */
		public synchronized boolean couldHaveBFProps() {

			return hasBFProp;
		}

		/**
		 * Evaluate the BizFlow-expression (two passes).
		 *
		 * @param props
		 *            Current BizFlow-Properties
		 * @exception BizProcException
		 *                thrown in case of failure
		 */
		public synchronized void evaluate(BFProperties props) throws BizProcException {

			// pass #1: XPath evaluation
			pass1();
			// pass #2: Substitution of BF-Properties
			pass2(props);
		}

		/**
		 * Pass 1: Evaluation of XPath expressions if necessary
		 */
		public synchronized void pass1() {

			// If expression must evaluate as XPath then evaluate
			if (isXPath) {
				// Use method of SAXDocSplitter
				// which has been initialized some time ago
				SAXDocBase.ResultIterator res = sDoc.getXPathExpressionResult(expr);
				// Explicitly clone intermediate results as splitter
				// will be re-used
				pass1 = new String[res.getElemCount()];
				// pass1 was sized from getElemCount(), so the iterator is expected to yield
				// exactly that many results.
				int i = 0;
				while (res.hasNext()) {
					SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
					StringBuffer doc = rpnl.result;
					pass1[i] = doc.toString();
					i++;
				}
				// XPath-result might contain BizFlow-Properties
				hasBFProp = true;
				// The old matcher refers to the replaced pass1 array, so the iteration must be
				// initialised again.
				resIndex = -1;
				// Delete pass 2 result as it does not match anymore
				pass2 = null;
			}
		}

		/**
		 * Pass 2: Substitution of BizFlow-Properties. This is iteratively
		 * called until all BizFlow-Properties have been substituted.
		 *
		 * @param props
		 *            BizFlow-Properties
		 * @exception BizProcException
		 *                thrown in case of failure
		 */
		public synchronized void pass2(BFProperties props) throws BizProcException {

			// Only an XPath expression that has not yet been through pass1() reaches this with
			// pass1 == null. In that case the result stays null.
			if (pass1 == null) {
				return;
			}
			// If BizFlow-Properties can be substituted do so
			if (hasBFProp) {
				// We assume now that all have been substituted
				// That way we return to the proper state
				// if other processes are accessing the expression
				// while we're still running
				hasBFProp = false;
				// Every call starts again from pass1, not from the previous pass2. A repeated call
				// therefore picks up property values set in the meantime. hasBFProp ends true if
				// at least one substitution happened, and false otherwise.
				pass2 = new String[pass1.length];
				// Run through all the intermediate results one by one
				for (int i = 0; i < pass1.length; i++) {
					StringBuffer res = new StringBuffer();
					// bfp matches '!' + name + '_' where the name holds no '!', '|', '^' or '_'
					// and the '!' is not preceded by another '!'. For example, in "x!a_y" it
					// matches "!a_", but "!!a_" is never substituted.
					Matcher rpl = bfp.matcher(pass1[i]);
					while (rpl.find()) {
						// Peel the leading '!' and trailing '_' off the property name
						String currProp = peelProp(rpl.group());
						try {
							// Cyclic reference check
							if (cyclicEval) {
								BizProcException ex = new BizProcException(70);
								ex.addInformation("name", currProp);
								throw ex;
							}
							// Get value of property and mark cyclic reference
							// check
							cyclicEval = true;
							// A property already present wins. resolveProperty() is only the
							// fallback, and it returns null in the base class.
							String currVal = props.getProperty(currProp);
							if (currVal == null) {
								currVal = resolveProperty(currProp, props);
							}
							if (currVal == null) {
								// Unresolved properties are replaced by ''
								currVal = "";
							}
							// Make exchange char-by-char
							StringBuffer escaped = new StringBuffer(currVal.length() + 10);
							// Escape back-slashes and $-chars for the replacement
							for (int j = 0; j < currVal.length(); j++) {
								char c = currVal.charAt(j);
								if (c == '\\') {
									escaped.append("\\\\");
								} else if (c == '$') {
									escaped.append("\\$");
								} else {
									escaped.append(c);
								}
							}
							// appendReplacement() treats '$' as a group reference and '\' as an
							// escape, so the loop above makes the value literal. For example,
							// "a$1" is passed as "a\$1" and inserted as "a$1".
							rpl.appendReplacement(res, escaped.toString());
							// Might still be BFP (in case of empty replacement
							// or nested BFP)
							hasBFProp = true;
						} finally {
							// Runs in a finally block, so a failed lookup does not leave the
							// expression flagged as being evaluated forever.
							cyclicEval = false;
						}
					}
					// Copies the text after the last match. With no match, the result equals
					// pass1[i] unchanged.
					rpl.appendTail(res);
					// Store new intermediate result
					pass2[i] = res.toString();
				}
			}
		}

		/**
		 * Resolve BizFlow-Properties. Overridden for 'dependent properties'
		 *
		 * @param name
		 *            Name of property to be resolved
		 * @param props
		 *            BizFlow-Properties
		 * @return Resolved property
		 * @exception BizProcException
		 *                thrown in case of failure
		 */
		protected String resolveProperty(String name, BFProperties props) throws BizProcException {

			// In case of default: No action
			return null;
		}

		/**
		 * Get number of results after pass #1 (may only be called after
		 * evaluation)
		 *
		 * @return number of result-items (or <code>-1</code> if not available)
		 */
		public synchronized int getResultCount() {

			// -1 distinguishes "not evaluated yet" from an evaluation with zero hits.
			if (pass1 == null) {
				return -1;
			}
			return pass1.length;
		}

		/**
		 * Retrieve property name from string
		 *
		 * @param mat
		 *            Input for find operation
		 * @return String with resolved property name
		 */
		private String retrievePropName(Matcher mat) {

			if (mat.find()) {
				return peelProp(mat.group());
			}
			return null;
		}

		/**
		 * Peel the leading '!' and the trailing '_' off the property
		 */
		private String peelProp(String prop) {

			// Requires at least two characters. bfp matches always have at least three, for
			// example "!abc_" becomes "abc".
			return prop.substring(1, prop.length() - 1);
		}

		/**
		 * Get diagnostic information
		 *
		 * @return String with diagnostic information
		 */
		public synchronized String toString() {

			StringBuffer ret = new StringBuffer();
			ret.append("(BFExpression:");
			ret.append(crlf);
			ret.append("expr: ");
			ret.append(expr);
			ret.append(crlf);
			// isXPath is fixed in the constructor, so it describes the expression as attached
			// rather than its current state.
			ret.append(isXPath ? "- Initially XPath" : "- Initially constant");
			ret.append(crlf);
			ret.append(hasBFProp ? "- Could have BizFlow-Properties" : "- No BizFlow-Properties");
			ret.append(crlf);
			ret.append("Pass #1:");
			ret.append(crlf);
			if (pass1 != null) {
				for (int i = 0; i < pass1.length; i++) {
					ret.append("res.#1: ");
					ret.append(pass1[i]);
					ret.append(crlf);
				}
			}
			ret.append("Pass #2:");
			ret.append(crlf);
			if (pass2 != null) {
				for (int i = 0; i < pass2.length; i++) {
					ret.append("res.#2: ");
					ret.append(pass2[i]);
					ret.append(crlf);
				}
			}
			ret.append("BFExpression)");
			ret.append(crlf);
			return ret.toString();
		}
	}

	/**
	 * Inner class describing a dependent BizFlow-Property.
	 */
	class DependentBFExpr extends BFExpression {

		/**
		 * BizFlow-Properties for source value (lookup for 'importable
		 * properties')
		 */
		private BFProperties propsI = null;
		/**
		 * -1 imports a non-empty input value, 0 never imports, and 1 imports any input value,
		 * including an empty one. See evalExprMode2().
		 */
		private int importable;

		/**
		 * Constructor with expression and flag.
		 *
		 * @param expr
		 *            Expression of the property
		 * @param importable
		 *            Graded importability flag
		 */
		private DependentBFExpr(String expr, int importable) {

			super(expr);
			this.importable = importable;
		}

		/**
		 * Evaluate the BizFlow-expression (two passes) with input properties
		 * available for resolving dependent properties.
		 *
		 * @param propsI
		 *            Current BizFlow-Properties for import
		 * @param propsO
		 *            Current BizFlow-Properties receiving evaluation results
		 * @exception BizProcException
		 *                thrown in case of failure
		 */
		public synchronized void evaluate(BFProperties propsI, BFProperties propsO)
				throws BizProcException {

			try {
				// propsI is held only for the duration of this call, so that resolveProperty() can
				// pass it on. The finally block clears it even on failure.
				this.propsI = propsI;
				// Same code as superclass with modified 'resolveProperty()'
				// method
				evaluate(propsO);
			} finally {
				this.propsI = null;
			}
		}

		/**
		 * Resolve BizFlow-Properties. Overridden for 'dependent properties'
		 *
		 * @param name
		 *            Name of property to be resolved
		 * @param props
		 *            BizFlow-Properties
		 * @return Resolved property
		 * @exception BizProcException
		 *                thrown in case of failure
		 */
		@Override
		protected String resolveProperty(String name, BFProperties props) throws BizProcException {

			// In mode 2 an unknown property name is looked up as another expression of this group.
			// An unknown name is error 77, not an empty string.
			BFExpression dependent = (BFExpression) expressions.get(name);
			if (dependent == null) {
				BizProcException ex = new BizProcException(77);
				ex.addInformation("name", name);
				throw ex;
			}
			// The cast holds because attachBFExprInternal() creates only DependentBFExpr instances
			// in mode 2. The referenced expression is evaluated here on demand and its value is
			// written to props.
			return evalExprMode2(name, (DependentBFExpr) dependent, propsI, props);
		}
	}

	// Evaluation-Mode
	private int opMode;
	// Whether there is a XPath Expression
	private boolean isXPath = false;
	// Whether pass #2 must be re-iterated
	private boolean repeatPass2 = true;
	// Expressions to be evaluated (as a group)
	private TreeMap expressions = new TreeMap();
	// Document-Splitter
	private SAXDocSplitter sDoc;
	// Constants
	// Pattern for finding BizFlow-Properties in the result of the first pass:
	// a '!' not preceded by another '!', followed by the name and a closing '_'
	private static final Pattern bfp = Pattern.compile("(?<!!)![^!|^_]+_");
	// Delimiter
	private static String crlf = System.getProperty("line.separator");
	/**
	 * Default to blank
	 */
	private static final boolean DEFAULT_TO_BLANK = true;

	/**
	 * Evaluate a single expression (modes 0 and 1) and set the result as
	 * property.
	 *
	 * @param name
	 *            Name of property to be evaluated
	 * @param expr
	 *            Expression describing the property
	 * @param propsI
	 *            Current input BizFlow-Properties
	 * @param propsO
	 *            Current BizFlow-Properties receiving evaluation results (may
	 *            be <code>null</code>)
	 * @exception BizProcException
	 *                thrown in case of failure
	 */
	private void evalExprMode01(String name, BFExpression expr, BFProperties propsI, BFProperties propsO)
			throws BizProcException {

		// Evaluate expression
		expr.evaluate(propsI);
		// Determine whether iterate
		if (expr.couldHaveBFProps()) {
			// Any expression that might still hold properties keeps the group from skipping
			// evaluation in mode 1.
			repeatPass2 = true;
		}
		// Set property if result exists
		// Use first entry found
		if (propsO != null) {
			String[] result = expr.getResults();
			// With no hit, the property is left untouched in propsO. Otherwise only the first hit
			// is used.
			if (result == null || result.length < 1) {
				return;
			}
			propsO.setProperty(name, result[0], false, true);
		}
		return;
	}

	/**
	 * Evaluate a 'dependent property'. Properties must already been
	 * initialized in order to be able to import them.
	 *
	 * @param name
	 *            Name of property to be evaluated
	 * @param expr
	 *            Expression describing the property (or import flag)
	 * @param propsI
	 *            Current input BizFlow-Properties
	 * @param propsO
	 *            Output BizFlow-Properties
	 * @return Value set for the property (<code>null</code> if none)
	 * @exception BizProcException
	 *                thrown in case of failure
	 */
	private String evalExprMode2(String name, DependentBFExpr expr, BFProperties propsI, BFProperties propsO)
			throws BizProcException {

		// Check if we have a importable or default property
		String impRes = propsI.getProperty(name);
		// 1 takes any input value, even "". -1 takes only a non-empty input value. 0, or no input
		// value, falls through to evaluation. An imported value is returned, so a dependent
		// expression can substitute it.
		if (impRes != null) {
			if (expr.importable == 1) {
				propsO.setProperty(name, impRes, false, true);
				repeatPass2 = true;
				return impRes;
			} else if (expr.importable == -1 && impRes.length() > 0) {
				propsO.setProperty(name, impRes, false, true);
				repeatPass2 = true;
				return impRes;
			}
		}
		// Evaluate expression
		expr.evaluate(propsI, propsO);
		// Determine whether iterate
		if (expr.couldHaveBFProps()) {
			repeatPass2 = true;
		}
		// Set property if result exists
		// Use first entry found
		if (propsO != null) {
			String[] result = expr.getResults();
			if (result == null || result.length < 1) {

				return null;
			}
			propsO.setProperty(name, result[0], false, true);
			return result[0];
		}
		return null;
	}

	/**
	 * Constructor with evaluation mode (0, 1 or 2; mode 2 handles properties
	 * dependent on other BF-properties). Other values fall back to mode 0.
	 *
	 * @param opMode
	 *            Evaluation mode as described above
	 * @exception BizProcException
	 *                thrown in case of failure
	 */
	public BFExprGroup(int opMode) throws BizProcException {

		// Out-of-range modes become 0, so error 71 in evaluate() cannot arise from a constructed
		// group.
		if (opMode < 0 || opMode > 2) {
			opMode = 0;
		}
		try {
			// One splitter per group, shared by all of its XPath expressions. The group must not
			// process a second document while results of the first are still needed.
			sDoc = new SAXDocSplitter(new XMLHandler(), true);
		} catch (UtilException ex) {
			throw new BizProcException(ex);
		}
		this.opMode = opMode;
	}

	/**
	 * NamespaceList (if XPath)
	 *
	 * @param nsList
	 *            Namespace list ([empty], <code>;</code> or <code>;[NS]</code>
	 *            as in <code>SAXDocRetriever.getXPathExpressionResult()</code>)
	 */
	public synchronized void setNSList(String nsList) {

		sDoc.setNSList(nsList);
	}

	/**
	 * Get the splitter document. This may be used for attachment of BizFlow
	 * expressions of a block if it has not attached as such and is used in
	 * connection with a standard parsing by the processor.<BR>
	 * The reference returned here is as long valid, as the BizFlow expression
	 * groups is not used again together with another document to be processed.
	 *
	 * @return Splitter document of the group
	 */
	public synchronized SAXDocSplitter getSplitter() {

		// A caller may attach XPath expressions to the splitter directly, so from now on
		// evaluate() demands a document.
		isXPath = true;
		return sDoc;
	}

	/**
	 * Attach a BizFlow-expression to a group from a property definition.
	 *
	 * @param propDef
	 *            Definition of the property
	 * @return Unique BFExpression instance (<code>null</code> if not attached,
	 *         i.e. name already there)
	 */
	public BFExpression attachBFExpr(BFPropDef propDef) {

		// Default expression
		return attachBFExprInternal(propDef.name, propDef.bfxp_default, propDef.flag);
	}

	/**
	 * Attach a BizFlow-expression to a group as importable.
	 *
	 * @param name
	 *            Name of the property
	 * @param expr
	 *            BizFlow-expression or fixed value (<code>null</code> is not
	 *            permissible, however expression <code>""</code> is).
	 * @return Unique BFExpression instance (<code>null</code> if not attached,
	 *         i.e. name already there)
	 */
	public BFExpression attachBFExpr(String name, String expr) {
		// Current default
		return attachBFExprInternal(name, expr, 1);
	}

	/**
	 * Attach a BizFlow-expression to a group with an importability flag.
	 *
	 * @param name
	 *            Name of the property
	 * @param expr
	 *            BizFlow-expression or fixed value (<code>null</code> is not
	 *            permissible, however expression <code>""</code> is).
	 * @param importable
	 *            Graded importability flag of the current property
	 *            -1=default, 0=not importable, 1=importable.
	 * @return Unique BFExpression instance (<code>null</code> if not attached,
	 *         i.e. name already there)
	 */
	public BFExpression attachBFExpr(String name, String expr, int importable) {

		return attachBFExprInternal(name, expr, importable);
	}

	/**
	 * Internal attachment of a BizFlow-expression under a name.
	 *
	 * @param name
	 *            Name of the property
	 * @param expr
	 *            BizFlow-expression or fixed value
	 * @param importable
	 *            Graded importability flag
	 * @return Unique BFExpression instance (<code>null</code> if name already
	 *         there)
	 */
	private synchronized BFExpression attachBFExprInternal(String name, String expr, int importable) {

		BFExpression ret = null;
		ret = (BFExpression) expressions.get(name);
		// check for existing property
		if (ret != null) {
			// The first attachment under a name wins. A duplicate is ignored and the existing
			// expression is kept.
			return null;
		}
		// Create BFExpression and add to map
		// Modes 0 and 1: plain expression, otherwise dependent
		if (opMode == 0 || opMode == 1) {
			// The BFExpression constructor registers XPath expressions with sDoc, so attaching
			// must finish before evaluate().
			ret = new BFExpression(expr);
		} else {
			ret = new DependentBFExpr(expr, importable);
		}
		expressions.put(name, ret);
		// Set XPath to true if it evaluates
		if (ret.mustEvalXPath()) {
			isXPath = true;
		}
		return ret;
	}

	/**
	 * Anonymous attachment of an expression; the expression is used as its
	 * own name.
	 * 
	 * @param expr
	 *            BizFlow-expression
	 */
	public void attachAnonymousBFExpr(String expr) {

		// Attaching the same anonymous expression twice is a no-op because the name is the
		// expression itself.
		attachBFExprInternal(expr, expr, 1);
	}

	/**
	 * Get a BizFlow-expression.
	 *
	 * @param name
	 *            Name of the property
	 * @return BizFlow-expression (<code>null</code> if name not there)
	 */
	public synchronized BFExpression getBFExpr(String name) {
		// current default
		return (BFExpression) expressions.get(name);
	}

	/**
	 * Get whether this group has any XPath expressions.
	 *
	 * @return true if there are XPath expressions in this group
	 */
	public synchronized boolean hasXPathExpr() {

		return isXPath;
	}

	/**
	 * Iteratively evaluate the expressions of this group and set BizFlow
	 * properties. Input BizFlow-Properties are evaluated as input and may be
	 * substituted by the evaluated properties.<BR>
	 * Opmode 0: <code>propsI</code> and <code>propsO</code> must be set.<BR>
	 * Opmode 1: <code>propsI</code> must be set.<BR>
	 * Opmode 2: <code>propsI</code> and <code>propsO</code> must be set.
	 *
	 * @param currDoc
	 *            Document input for evaluation (<code>null</code> allowed if
	 *            there are no XPath-expressions to be evaluated)
	 * @param propsI
	 *            Current BizFlow-Properties
	 * @param propsO
	 *            BizFlow-Properties for evaluation results (<code>null</code>
	 *            allowed as specified above)
	 * @exception BizProcException
	 *                thrown in case of failure
	 */
	public synchronized void evaluate(byte currDoc[], BFProperties propsI, BFProperties propsO)
			throws BizProcException {

		// If necessary run through document
		// with the stored set of XPath expressions
		if (isXPath) {
			// Error 72 occurs whenever an XPath expression was attached or the splitter was handed
			// out.
			if (currDoc == null) {
				throw new BizProcException(72);
			}
			try {
				// Fills the splitter's results that pass1() of every XPath expression reads, so it
				// must precede iterateExpressions().
				sDoc.process(currDoc);
			} catch (UtilException ex) {
				throw new BizProcException(ex);
			}
		}
		// In mode 1 nothing is to be done if no further
		// substitution is required
		if (!repeatPass2 && opMode == 1) {
			// Once no mode 1 expression may still contain properties, later calls stop here, after
			// the document has been processed.
			return;
		}
		// Without XPath expressions the results stay constant,
		// so no repetition is required unless evaluation demands it
		if (!isXPath) {
			// repeatPass2 is cleared only without XPath expressions, so with XPath mode 1
			// evaluates on every call. The loop below sets the flag again if needed.
			repeatPass2 = false;
		}
		// Case 1: mode 0, input and output properties
		if (opMode == 0) {
			if (propsI == null || propsO == null) {
				throw new BizProcException(73);
			}
			iterateExpressions(propsI, propsO);
		} else
		// Case 2: mode 1, input properties only
		if (opMode == 1) {
			if (propsI == null) {
				throw new BizProcException(74);
			}
			iterateExpressions(propsI, null);
		} else
		// Case 3: Evaluate 'dependent properties'
		if (opMode == 2) {
			if (propsI == null || propsO == null) {
				throw new BizProcException(73);
			}
			iterateExpressions(propsI, propsO);
		} else {
			// Sanity
			BizProcException ex = new BizProcException(71);
			ex.addInformation("opMode", "" + opMode);
			throw ex;
		}
		return;
	}

	/**
	 * Iterate over (all) expressions
	 */
	private void iterateExpressions(BFProperties propsI, BFProperties propsO) throws BizProcException {

		// A TreeMap yields the expressions in ascending name order, so evaluation order is fixed
		// by the names.
		Set entries = expressions.entrySet();
		Iterator it = entries.iterator();
		// Run through the all properties
		while (it.hasNext()) {
			Map.Entry curr = (Map.Entry) it.next();
			String name = (String) curr.getKey();
			BFExpression expr = (BFExpression) curr.getValue();
			if (opMode == 2) {
				// Expressions already evaluated as a dependency of another are evaluated once more
				// here when their own turn comes.
				evalExprMode2(name, (DependentBFExpr) expr, propsI, propsO);
			} else {
				evalExprMode01(name, expr, propsI, propsO);
			}
		}
	}

	/**
	 * Get diagnostic information
	 *
	 * @return String with diagnostic information
	 */
	public synchronized String toString() {

		StringBuffer ret = new StringBuffer();
		ret.append("(BFExprGroup:");
		ret.append(crlf);
		ret.append("opMode: " + opMode);
		ret.append(crlf);
		ret.append("isXPath: " + isXPath);
		ret.append(crlf);
		ret.append("repeatPass2: " + repeatPass2);
		ret.append(crlf);
		ret.append("BFExpressions:");
		ret.append(crlf);
		Set entries = expressions.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry curr = (Map.Entry) it.next();
			String name = (String) curr.getKey();
			BFExpression expr = (BFExpression) curr.getValue();
			ret.append("Name of BFExpr.: ");
			ret.append(name);
			ret.append(crlf);
			ret.append(expr.toString());
		}
		ret.append("BFExprGroup)");
		ret.append(crlf);
		return ret.toString();
	}

	/**
	 * Main method for iteration test
	 */
	public static void main_(String args[]) {

		if (args.length < 3) {
			System.out.println("Usage:");
			System.out.println(" BFExprGroup opMode propList inDoc [(name BFExpr) ...]");
			System.out.println(" opMode      = 0, 1, 2");
			System.out.println(" propList    = key=val,key=val, ...");
			System.out.println(" inDoc       = XML-document or '-' if omitted");
			System.out.println(" name BFExpr = ev. multiple pairs of names / BF-Expressions");
			return;
		}
		System.out.println("Tester for BF-Expression Groups");
		// Get opMode
		int opMode = Integer.parseInt(args[0]);
		System.out.println("opMode: " + opMode);
		// Get propList
		String propList = args[1];
		System.out.println("propList: " + propList);
		// Get input document (if parameter is '-' then none)
		byte inDoc[] = null;
		// "-" means no document, which is only valid if no XPath expression is attached.
		if (!args[2].equals("-")) {
			inDoc = FileHelper.readFile(args[2]);
		}
		if (inDoc != null) {
			System.out.println("Did get input document " + args[2]);
		} else {
			System.out.println("No input document!");
		}
		System.out.println("");
		// Main part
		try {
			BFExprGroup bfe = new BFExprGroup(opMode);
			// Translate BizFlow-Properties from strings
			BFProperties inProp = new BFProperties(false);
			inProp.setProperties(propList, true);
			BFProperties outProp = new BFProperties(false);
			// Print input BizFlow-Properties and
			// attach BizFlow-Expressions (counted by sequence number)
			System.out.println("--------");
			System.out.println("Input-BFProperties:");
			System.out.println(inProp.toString());
			// Name/expression pairs follow the first three arguments, and an odd trailing argument
			// is ignored. For example, 6 arguments give (6-3)/2 = 1 pair.
			int bfeCnt = (args.length - 3) / 2;
			for (int i = 0; i < bfeCnt; i++) {
				// Attach
				bfe.attachBFExpr(args[i * 2 + 3], args[i * 2 + 4]);
			}
			System.out.println("--------");
			System.out.println("BFExprGroup BEFORE evaluation:");
			System.out.println(bfe.toString());
			// evaluate
			bfe.evaluate(inDoc, inProp, outProp);
			System.out.println("--------");
			System.out.println("BFExprGroup AFTER evaluation:");
			System.out.println(bfe.toString());
			System.out.println("--------");
			System.out.println("Output-BFProperties:");
			System.out.println(outProp.toString());
		} catch (BizProcException ex) {
			ex.printStackTrace(System.out);
		}
	}
}
