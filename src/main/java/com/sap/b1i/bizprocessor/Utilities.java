package com.sap.b1i.bizprocessor;

import com.sap.b1i.bpc_tools.XSS;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Utility functions collected as static methods.
 **/
public class Utilities {

    /**
     * Constructor not available to reflect static nature
     * of this class.
     **/
    private Utilities() {
        // no-op
        }

    /**
     * Called by BizFlow's 'policy:decode'.
     * @param input the string to decode from url.
     * @see BizStoreURI
     * @return the decoded string or "" if decode failed
     **/
    public static String decode(final String input) {

        try {

            // UTF-8 is always supported, so the catch is not reached in practice. "+" decodes to a
            // space. A malformed "%" escape throws IllegalArgumentException, which is not caught
            // here.
            return URLDecoder.decode(input, "UTF-8");
            }

        catch (UnsupportedEncodingException ex) {

            return "";
            }
        }

    /**
     * Called by BizFlow's 'policy:encode'.
     * @param input the string to encode as url.
     * @see BizStoreURI
     * @return the encoded string or "" if encode failed
     **/
    public static String encode(final String input) {

        try {

            // URLEncoder produces form encoding: a space becomes "+" and "/" becomes "%2F".
            return URLEncoder.encode(input, "UTF-8");
            }

        catch (UnsupportedEncodingException ex) {

            return "";
            }
        }

    /**
     * Called by BizFlow's 'policy:encode'.
     * Optionally a list of characters which must be taken out of
     * the encoding progress to prevent falsely encoding of
     * known characters in the data; like an also used '+'.
     * @param input the string to encode as url.
     * @param excludedCharacters characters to exclude from encoding
     * @see BizStoreURI
     * @return the encoded string or "" if encode failed
     **/
    public static String encode(final String input, final String excludedCharacters) {

        try {

          // A null or empty exclusion list falls back to encoding every character.
          if (excludedCharacters != null && excludedCharacters.length() > 0) {
            // each single character is excluded from encoding
            // Splitting on "" yields one string per character, so "+/" excludes "+" and "/"
            // separately.
            String[] excludedCharactersArray = excludedCharacters.split("");
            return XSS.enc4URL(input, excludedCharactersArray);
          }
          else 
            return XSS.enc4URL(input);

          }
      catch (UnsupportedEncodingException ex) {

          return "";
          }
      }


    /**
      * Extracts the data set name from a biz store URI.<br>
      * Called by BizFlow's 'document:getDatasetFromURIstore'.
      * @param buri the biz store URI (absolute or relative to the current doc base URI).
      * @see BizStoreURI
      * @return the extracted name or "" on case of error.
      **/
    public static String dataset(final String buri) {

        try {

            // Each helper parses the URI anew; any parse failure becomes "" instead of an
            // exception.
            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getDataset();
            }

        catch (BizProcException ex) {

            // just catch

            return "";
            }
        }

    /**
     * Extracts the group id from a biz store URI.
     * Called by BizFlow's 'document:getGroupFromURIstore'.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return the extracted name or "" on case of error.
     **/
    public static String group(final String buri) {

        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getGroup();
            }

        catch (BizProcException ex) {

            // just catch

            return "";
            }
        }

    /**
     * Extracts the document name from a biz store URI.
     * Called by BizFlow's 'document:getDocNameFromURIstore'.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return the extracted name or "" on case of error.
     **/
    public static String docname(final String buri) {


        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getDocument();
            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

    /**
     * Extracts the name of the alias after the # sign from a biz store URI.
     * <p>
     * Called by BizFlow's Bizprocessor 'document:getAliasFromURIstore'.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return the extracted name or "" on case of error.
     **/
    public static String alias(final String buri) {


        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getAlias();
            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

    /**
     * Verifies if a Biz Store URI ends on the 'unique' text which indicates
     * get by key.<br>
     * Called by BizFlow's 'document:hasURIStoreUniqueCondition'.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return "true" if the Biz Store URI ends on the indication of being unique,
     *         else returns "false" - or "" in case of error.
     **/
    public static String unique(final String buri) {


        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            // The result is returned as the string "true" or "false", so "" can still signal a
            // parse failure.
            boolean ret = bsu.isUniqueURI();

            if(!ret){
                return "false";
            }else
                return "true";

            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

    /**
     * Extracts the fragment of a Biz Store URI.<br>
     * Called by BizFlow's 'document:getFragmentFromURIstore'.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return the extracted fragment or "" on case of error.
     **/
    public static String fragment(final String buri) {


        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getFragment();
            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

    /**
      * Makes an absolute BPess URI from a relative one.
      * @param buri the biz store URI (absolute or relative to the current doc base URI).
      * @param base the current doc base URI.
      * @see BizStoreURI#getCanonicalURI(boolean)
      * @return the absolute Biz Store URI in case of success; else the original argument.
      **/
    public static String mkAbsUri(final String buri, final String base) {

        // On failure the input is returned unchanged, so the caller cannot tell a failed
        // resolution from an already absolute URI.
        String res = buri;

        try {

            // Only this helper resolves against a base; the other helpers parse buri alone.
            BizStoreURI bsu = new BizStoreURI(buri, base);
            res = bsu.getCanonicalURI(true);
            }

        catch (BizProcException ex) {

            }

        return res;
        }

    /**
     * Extracts all parameters from a biz store URI.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @see BizStoreURI
     * @return the extracted parameters or "" on case of error.
     **/
    public static String parameters(final String buri) {

        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            return bsu.getParameters();
            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

    /**
     * Extracts a single named parameter from a biz store URI.
     * @param buri the biz store URI (absolute or relative to the current doc base URI).
     * @param name the name of the parameter.
     * @see BizStoreURI
     * @return the parameter value or "" on case of error.
     **/
    public static String parameter(final String buri, final String name) {

        try {

            BizStoreURI bsu = new BizStoreURI(buri);
            // A parse failure and an unknown parameter name may both produce "".
            return bsu.getParameter(name);
            }

        catch (BizProcException ex) {

            // just catch
            return "";
            }
        }

}
