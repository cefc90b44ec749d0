package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.CmdPrompt;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*	This class represents a BizStore-URI. It contains access methods for
*	the various parts of the URI.
*	<br>
*	The following parts of a URI are kept encoded internally: Dataset, Group,
*	Document, Alias, Parameters, Fragment. Hence, their value is converted
*	through the 'decode' method before it is returned by the respective
*	access method (the complete parameter string is returned encoded).<br>
*	The parts of a BizStoreURI always appear in a defined order. A sample:
*	<br>bizstore:/Cust1/EE/11121(thm)~
*<br>
*	The order is: Scheme, Dataset, Group, Document, Alias, 
*	uniqueness indicator ('~' for non-unique), Parameters ('?'), Fragment ('#').
*/
public class BizStoreURI implements Comparable {
	
	private String				dataset;		// check BizStoreAccessor for allowed values
	private String				group;			// check BizStoreAccessor for allowed values
	private String				document;		// check Document for allowed values
	private String				alias;			// e.g. 'thm' for Theme files
	private boolean			unique;			// indicates if this is a unique (non-changeable) doc or a versioned file
	private boolean			unified = false;
	private String				paramList = null;
	private String				fragment = null;

	/**
	* Produces a canonical URI that can be parsed by the BizStoreURI class.<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~#fragment<br>
	*	The uniqueness indicator '~' is only appended for non-unique URIs.
	*	@param dataset: name of the dataset. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param group: name of the group. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param document: name of the document
	*	@param alias: name of alias of the document 
	*	@param fragment: fragment to be appended, can be null
	*	@param unique when true, the URI is produced in its unique form (without '~')
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return canonical form or an empty String if dataset, group or document is an empty String.
	*/
	public static String mkCanonicalURI(String dataset, String group, String document, String alias, String fragment, boolean unique, boolean shfmt) {
		// Maps the flag to mode 1 or 0 only, so this entry point never yields the unified form of
		// mode 2.
		return mkAnyURI(dataset, group, document, alias, null, fragment, unique ? 1 : 0, shfmt);
	}

	/**
	* Produces a canonical URI that can be parsed by the BizStoreURI class.<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~?param1=38#fragment<br>
	*	The uniqueness indicator '~' is only appended for non-unique URIs.
	*	@param dataset: name of the dataset. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param group: name of the group. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param document: name of the document
	*	@param alias: name of alias of the document 
	*	@param paramList: comma or '&' separated list of 'n=v' items, can be null
	*	@param fragment: optional. The format for the fragment is unspecified and never evaluated by the server.
	*	@param unique when true, the URI is produced in its unique form (without '~')
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return canonical form or an empty String if dataset, group or document is an empty String.
	*/
	public static String mkCanonicalURI(String dataset, String group, String document, String alias, String paramList, String fragment, boolean unique, boolean shfmt) {
		return mkAnyURI(dataset, group, document, alias, paramList, fragment, unique ? 1 : 0, shfmt);
	}

	/**
	* Produces any URI that can be parsed by the BizStoreURI class.<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~<br>
	*	Example output: bizstore:/Cust1/ee/9876543(thm)~#fragment<br>
	*	@param dataset: name of the dataset. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param group: name of the group. Defined in com.sap.b1i.bizprocessor.BizStoreAccessor
	*	@param document: name of the document
	*	@param alias: name of alias of the document 
	*	@param paramList: comma or '&' separated list of 'n=v' items, can be null
	*	@param fragment: optional. The format for the fragment is unspecified and never evaluated by the server.
	*	@param mode: 1 produces the unique form (without '~'), 2 produces the unified URI, which omits
	*  alias, params and fragment, any other value produces the non-unique form.
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return the URI or an empty String if dataset, group or document is an empty String.
	*/
	private static String mkAnyURI(String dataset, String group, String document, String alias, String paramList, String fragment, int mode, boolean shfmt) {
		// Empty parts give "" rather than a partial URI; a null part throws NullPointerException.
		if(	(dataset.length() == 0)
		||	(group.length() == 0)
		||	(document.length() == 0) )return "";
		
		StringBuffer ret = new StringBuffer(200);
		if(!shfmt) ret.append("bizstore:");
		ret.append("/");
		ret.append(dataset);
		ret.append("/");
		ret.append(group);
		ret.append("/");
		ret.append(document);

		// Unified form ends at the document: no '(', alias, '~', query or fragment follow.
		if(mode == 2)return ret.toString();

		ret.append("(");
		ret.append(alias);
		ret.append(")");
		// ')' followed by '~' is exactly what CTor reads as non-unique, so the two must stay
		// adjacent and in this order.
		if(mode != 1)ret.append("~");
		
		// Parameters and fragment are appended as given and must already be encoded, like the
		// stored fields.
		if(paramList != null) {
			ret.append("?");
			ret.append(paramList);
		}

		if(fragment != null) {
			ret.append("#");
			ret.append(fragment);
		}
		return ret.toString();
	}

	/**
	* Constructs a new object from a reference URI and a Base-URI (request URI)
	*	@param rURI the reference URI
	*	@param bURI the base URI
	*	@throws BizProcException in case of error
	*/
	public BizStoreURI(String rURI, String bURI) throws BizProcException {
		try {
			URI bURI_ = new URI(bURI);
			// Standard URI resolution, e.g. "../EE/1(thm)" against "bizstore:/Cust1/ee/9(thm)"
			// gives "bizstore:/Cust1/EE/1(thm)".
			URI nURI_ = bURI_.resolve(rURI);
			CTor(nURI_);
			return;
		}
		catch(URISyntaxException ex) {
			throw new BizProcException(ex);
		}
		catch(Throwable th) {
			throw new BizProcException(th);
		}
	}

	/**
	* Constructs a new object from the given input String (URI).
	* The passed String must be a syntactically correct URI, and the scheme of the URI must be
	*	'bizstore'. If these conditions are not met, a BizProcException will be thrown.
	*	@param sURI the input to construct the object from
	*	@throws BizProcException in case of error
	*/
	public BizStoreURI(String sURI) throws BizProcException {
		// Only syntax errors are wrapped here; a null sURI is not.
		try {
			URI geller = new URI(sURI);
			CTor(geller);
			return;
		}
		catch(URISyntaxException ex) {
			throw new BizProcException(ex);
		}
	}

	/**
	* Constructs a new object from the given input URI.
	* The scheme of the URI must be 'bizstore'. If this condition is not met, 
	*	a BizProcException will be thrown.
	*	@param uURI the input to construct the object from
	*	@throws BizProcException in case of error
	*/
	public BizStoreURI(URI uURI) throws BizProcException {
		CTor(uURI);
	}

	/**
	* Constructs a new, uninitialized object.
	*/
	public BizStoreURI() {
		// Fields are empty rather than null, so every getter works on an uninitialized object.
		dataset = "";
		group = "";
		document = "";
		alias = "";
		paramList = "";
		fragment = "";
		unique = false;
		unified = false;
	}

	/**
	* CTor gets called by the various CTor methods and does all the required work.
	*/
	private void CTor(URI uURI) throws BizProcException {
		String scheme = uURI.getScheme();
		// A URI without a scheme is accepted; only a different scheme is rejected (error 80).
		if((scheme != null) && (!scheme.equals("bizstore")))throwEx(80, uURI);
		// The raw path keeps percent escapes, so dataset, group and document stay encoded as the
		// class requires.
		String path = uURI.getRawPath();
		// An opaque URI ("bizstore:a/b/c") has no path.
		if(path == null)throwEx(81, uURI);
		// StringTokenizer skips empty segments, so "//Cust1//ee/1" parses like "/Cust1/ee/1";
		// exactly three segments are required (81, 82, 83 missing, 84 too many).
		StringTokenizer tok = new StringTokenizer(path, "/");
		if(!tok.hasMoreElements())throwEx(81, uURI);
		dataset = tok.nextToken();
		if(!tok.hasMoreElements())throwEx(82, uURI);
		group = tok.nextToken();
		if(!tok.hasMoreElements())throwEx(83, uURI);
		String remainder = tok.nextToken();
		if(tok.hasMoreElements())throwEx(84, uURI);
		
		int len = remainder.length();
		if(len == 0)throwEx(85,uURI);
		unique = true;
		// '~' marks non-unique only directly after ')' with a '(' present: "11121(thm)~" is
		// non-unique, while in "11121~" the '~' stays part of the document.
		if((remainder.charAt(len-1) == '~') && (len >= 3) && (remainder.charAt(len-2) == ')')) {
			int openbracket = remainder.lastIndexOf('(');
			if(openbracket != -1) {
				unique = false;
				remainder = remainder.substring(0, len-1);
			}
		}
		len = remainder.length();
		if(len == 0)throwEx(85,uURI);

		// A trailing ')' without '(' makes the whole segment the document of a unified URI.
		if(remainder.charAt(len-1) == ')') {
			int openbracket = remainder.lastIndexOf('(');
			if(openbracket == -1) {
				document = remainder;
				unified = true;
				alias = "unified";
			}
			else {
				len = remainder.length();
				// "d(a)" is the shortest segment that holds both a document and an alias.
				if(len < 4)throwEx(83, uURI);
				// lastIndexOf lets document names contain '(': "a(b)(thm)" gives document "a(b)"
				// and alias "thm".
				document = remainder.substring(0, openbracket);
				if(document.length() == 0)throwEx(85,uURI);
				alias = remainder.substring(openbracket+1, len-1);
				if(alias.length() == 0)throwEx(86,uURI);
				// An explicit alias "unified" also makes the URI unified.
				if(alias.equals("unified"))unified = true;
				else unified = false;
			}
		}
		else {
			if(unique == false)throwEx(86,uURI);
			// No alias in parentheses: "9876543" gives document "9876543" with alias "unified".
			document = remainder;
			unified = true;
			alias = "unified";
		}

		// Raw forms stay encoded; absent parts are null, which the getters turn into "".
		fragment = uURI.getRawFragment();
		paramList = uURI.getRawQuery();
	}
	
	private void throwEx(int nr, URI uri) throws BizProcException {
		BizProcException ex = new BizProcException(nr);
		ex.addInformation("URI", uri.toString());
		throw ex;
	}

	/**
	* Constructs a new object from the given input parameters for dataset, group, document and alias.
	*	The values are stored encoded; an empty alias makes the URI unified.
	*/
	public BizStoreURI(String dataset, String group, String document, String alias, boolean unique) {
		this(dataset, group, document, alias, null, unique);
	}

	/**
	* Constructs a new object from the given input parameters for dataset, group, document and alias.
	*	The values are stored encoded; an empty alias makes the URI unified.
	*	The parameter string is taken as given.
	*/
	public BizStoreURI(String dataset, String group, String document, String alias, String paramList, boolean unique) {
		this(dataset, group, document, alias, paramList, null, unique);
	}

	/**
	* Constructs a new object from the given input parameters for dataset, group, document and alias.
	*	The values are stored encoded; an empty alias makes the URI unified.
	*	The parameter string is taken as given.
	*/
	public BizStoreURI(String dataset, String group, String document, String alias, String paramList, String fragment, boolean unique) {
		// Form encoding turns ' ' into '+' and '/' into "%2F", so a name can never split a path
		// segment.
		this.dataset = encode(dataset);
		this.group = encode(group);
		this.document = encode(document);
		// An empty alias or the alias "unified" selects the unified form; a null alias throws
		// NullPointerException.
		if(alias.length() > 0 && !alias.equals("unified"))this.alias = encode(alias);
		else {
			unified = true;
			this.alias = "unified";
		}
		// Only the fragment is encoded; paramList must already be encoded.
		if(fragment != null)this.fragment = encode(fragment);
		this.paramList = paramList;
		this.unique = unique;
	}

	/**
	* Compares this URI to the given other object
	*	@return an integer value > 0 if this is bigger than the other, 0 if both are equal, and
	*						 an integer value < 0 if this is smaller than the other
	*/
	@Override
	public int compareTo(Object other) {
		// Compares encoded parts only; parameters, fragment and the unified flag are ignored, so
		// URIs differing only in those compare equal. A non-unique URI sorts before its unique
		// twin.
		BizStoreURI oUri = (BizStoreURI) other;
		int ret = dataset.compareTo(oUri.dataset);
		if(ret != 0)return ret;
		ret = group.compareTo(oUri.group);
		if(ret != 0)return ret;
		ret = document.compareTo(oUri.document);
		if(ret != 0)return ret;
		ret = alias.compareTo(oUri.alias);
		if(ret != 0)return ret;
		if(unique == false && oUri.unique)return -1;
		if(unique && oUri.unique == false)return 1;
		return 0;
	}

	/**
	* Produces an output that can be parsed by the BizStoreURI class. The output looks like follows:
	* <br>bizstore:/Cust1/ee/9876543(thm)~?param1=38&amp;param2=hans58
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return URI string
	*/
	public String getCanonicalURI(boolean shfmt) {
		// A unified object renders with the alias "(unified)" here; getUnifiedURI gives the short
		// form.
		return mkCanonicalURI(dataset, group, document, alias, paramList, fragment, unique, shfmt);
	}

	/**
	* Produces a URI without any parameter or fragment that can be parsed by the BizStoreURI class.<br>
	* Example output: bizstore:/Cust1/EE/9876543(thm)~<br>
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return URI string
	*/
	public String getParamLessURI(boolean shfmt) {
		return mkCanonicalURI(dataset, group, document, alias, null, null, unique, shfmt);
	}
	
	/**
	* Produces an output that can be parsed by the BizStoreURI class. The output looks like follows:<br>
	* bizstore:/Cust1/ee/9876543<br>
	* The output can be produced if the isUnifiedURI method returns true. Otherwise it returns null.
	*	@param shfmt: if true, the 'bizstore:' scheme prefix is omitted.
	*	@return URI string
	*/
	public String getUnifiedURI(boolean shfmt) {
		if(unified == false)return null;
		// The alias is passed but mode 2 does not use it.
		return mkAnyURI(dataset, group, document, alias, null, null, 2, shfmt);
	}

	/**
	* Returns a readable String representation
	*/
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer(getCanonicalURI(false));
		if(unique)ret.append(" [type is unique]");
		else ret.append(" [type is non-unique]");
		return ret.toString();
	}

	/**
	*	Removes parameters from a Bizstore URI for later processing. The original URI is modified internally.
	*/
	public synchronized void removeParameters() {
		paramList = null;
	}

	/**
	*	Returns the parameter from a Bizstore URI for later processing. The internal information is not
	* modified.
	*	@return the parameter's value or an empty string if the parameter cannot be found
	*/
	public synchronized String getParameter(String param) {
		if(paramList == null)return "";
		// Both '&' and ',' separate entries; entries without '=' are skipped and the first
		// matching key wins.
		StringTokenizer tok = new StringTokenizer(paramList, "&,");
		while(tok.hasMoreElements()) {
			String entry = tok.nextToken();
			int equals = entry.indexOf('=');
			if(equals == -1)continue;

			// Only the first '=' splits, so "a=b=c" yields "b=c" for key "a".
			String key = decode(entry.substring(0,equals));
			if(key.equals(param)) {
				return decode(entry.substring(equals+1));
			}
		}
		return "";
	}

	private String decode(String data) {
		try {
			// Form decoding reads '+' as a space; a malformed escape such as "%G1" throws
			// IllegalArgumentException, which is not caught here.
			return URLDecoder.decode(data, "UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			return "";
		}
	}

	private String encode(String data) {
		try {
			return URLEncoder.encode(data, "UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			return "";
		}
	}

	/**
	*	Returns a String array containing the names of all parameters from a Bizstore URI for later processing.
	* The order of the parameters names is according to their order in the URI.
	*	@return an array containing the parameter names
	*/
	public synchronized String[] getParamNames() {
		// Serves both as the empty result and as the array type for toArray.
		String[] dummy = new String[0];
		if(paramList == null)return dummy;

		Vector vec = new Vector();
		StringTokenizer tok = new StringTokenizer(paramList, "&,");
		while(tok.hasMoreElements()) {
			String entry = tok.nextToken();
			int equals = entry.indexOf('=');
			if(equals == -1)continue;
			// Duplicate names are kept, in URI order.
			vec.add(decode(entry.substring(0,equals)));
		}
		return (String[]) vec.toArray(dummy);
	}


	/**
	*	Returns the flag always connected to a URI. If it is set to 'true', this indicates
	*	that this is a unique URI, whose content is guaranteed to always match the URI. This
	*	means that a unique BizStoreURI can be used as a cache key for objects, which were processed
	*	from the content.
	*	@return flag
	*/
	public boolean isUniqueURI() { return unique; }

	/**
	*	Indicates whether or not the URI is unified (this is the case if it contains
	*	the alias "unified").
	*	@return 'true' in case the URI is unified, otherwise 'false'.
	*/
	public boolean isUnifiedURI() { return unified; }

	/**
	*	Returns the 1st part of the URI. The return string is in its decoded form.
	*	An example is "Cust1".
	*/
	public String getDataset() {
		return decode(dataset);
	}

	/**
	*	Returns the 2nd part of the URI. The return string is in its decoded form.
	*	An example is "ee".
	*/
	public String getGroup() {
		return decode(group);
	}

	/**
	*	Returns the alias part of the URI. The return string is in its decoded form.
	*	An example is "thm".
	*/
	public String getAlias() {
		return decode(alias);
	}

	/**
	*	Returns the 3rd part of the URI. The return string is in its decoded form.
	*	An example is "9876543".
	*/
	public String getDocument() {
		return decode(document);
	}

	/**
	*	Returns the parameter part of the URI. The return string is in its encoded form.
	*	An example is "param1=hans&amp;param2=45".
	*/
	public synchronized String getParameters() {
		if(paramList == null)return "";
		return paramList;
	}

	/**
	*	Sets the parameter part of the URI. The parameter string is only needed if parameters are to
	*	be appended. The parameter string must be in its encoded form. Its syntax is not
	*	observed or checked. An example is "param1=hans&amp;param2=45".
	*	@param parameters encoded as query
	*/
	public synchronized void setParameters(String parameters) {
		paramList = parameters;
	}

	/**
	*	Returns the fragment part of the URI. The return string is in its decoded form.
	*	The format is unspecified and never evaluated by the server.
	*/
	public synchronized String getFragment() {
		if(fragment == null)return "";
		return decode(fragment);
	}

	private static void help() {
		System.out.println("BizStoreURI, available commands:");
		System.out.println("base <uri> - sets the base-URI");
		System.out.println("uri <uri>  - ev. resolves the given URI against the base-URI & displays it");
		System.out.println("exit       - exit the utility");
		System.out.println("help       - prints this screen");
	}

	/**
	* main method, only for testing purposes
	*/
	public static void main_(String[] args) {
		// Interactive test loop; an invalid base is reported and reset to "", and an empty base
		// leaves references unresolved.
		CmdPrompt prm = new CmdPrompt("|", "exit");
		help();
		String base = "";
		while(prm.prompt()) {
			String cmd = prm.getNextArg();
			if(cmd == null)continue;
			
			if(cmd.equals("help")) {
				help();
				continue;
			}
			if(cmd.equals("base")) {
				base = prm.getCmdLine(true);
				if(base.length() == 0) {
					base = "";
					prm.setPrompt("|");
					continue;
				}
				try {
					new BizStoreURI(base);
				}
				catch(BizProcException ex) {
					System.out.println(ex.toString());
					base = "";
					continue;
				}
				prm.setPrompt(base+"|");
				continue;
			}
			if(cmd.equals("uri")) {
				String tmpS = prm.getCmdLine(true);
				try {
					BizStoreURI tmp = new BizStoreURI(tmpS, base);
					System.out.println(tmp.toString());
					System.out.println(tmp.getDataset());
					System.out.println(tmp.getGroup());
					System.out.println(tmp.getDocument());
					System.out.println(tmp.getAlias());
					System.out.println(tmp.getParameters());
					System.out.println(tmp.getFragment());
					System.out.println("");
					String[] parms = tmp.getParamNames();
					for(int i=0;i<parms.length;i++) {
						System.out.println(parms[i] + " = " + tmp.getParameter(parms[i]));
					}
				}
				catch(BizProcException ex) {
					System.out.println(ex.toString());
				}
				continue;
			}
		}
	}
	
}
