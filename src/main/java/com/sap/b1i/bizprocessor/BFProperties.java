/*
 * Stores string properties by name, each with a privileged flag, and converts the whole set to and
 * from URL-encoded "key=value" lists joined by ',' or '&'. All public operations are synchronized
 * on the instance, so one store can be shared between threads. setProperty is the only writer, and
 * setProperties, copyTo and cloneCurrent all go through it, so every path follows the same
 * overwrite and privilege rules. Writes that are refused or malformed are not thrown; they are
 * logged through the per-instance BPLogger as messages 023 and 024.
 */
package com.sap.b1i.bizprocessor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Property store/lookup object, mimicks Java Properties Object.
 * Each property may be marked as privileged; a privileged property cannot be
 * overwritten by a non-privileged one.
 */
public class BFProperties implements Serializable {

    /**
     * Created by each constructor; cloneCurrent passes its protected mode on to the copy, so
     * copies log under the same restrictions.
     */
    private BPLogger logger;

    /**
     * Immutable value/flag pair; setProperty replaces the node instead of changing it.
     */
    private class PropertyNode implements Serializable {
        final String value;
        final boolean privileged;

        private PropertyNode(String value, boolean privileged) {
            this.value = value;
            this.privileged = privileged;
        }

        @Override
        public boolean equals(Object other) {
            // Value and flag must both match; equals(BFProperties) depends on this through
            // TreeMap.equals.
            PropertyNode oth = (PropertyNode) other;
            if (!(value.equals(oth.value))) {
                return false;
            }
            if (privileged != oth.privileged) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Nodes can sit in the TreeMap, whose lookups and equals compare keys and values
            // without hashing, but never in a hash-based collection.
            throw new UnsupportedOperationException(
                    "Not implemented for usage in hash-based collections");
        }
    }

    /**
     * Sorted by key in natural String order, so getProperties, enumProperties and toString all
     * list entries in ascending key order.
     */
    private TreeMap propList = new TreeMap();
    /**
     * Set once any key starting with "-" is stored; delProperty does not reset it. toString reads
     * it to decide whether to mask bpc.propertylist.
     */
    private boolean hasHiddenProps = false;
    private static final String crlf =
            System.getProperty("line.separator");
    /**
     * Both separators are accepted on input, whichever style the string was written in.
     */
    private static final Pattern kvPair = Pattern.compile("[,&]");

    public BFProperties() {
        logger = new BPLogger();
    }

    BFProperties(boolean isProtected) {
        logger = new BPLogger(isProtected);
    }

    BFProperties(String propList, boolean isProtected) {
        logger = new BPLogger(isProtected);
        setProperties(propList, true);
    }

    public BFProperties(String propList) {
        logger = new BPLogger();
        setProperties(propList, true);
    }

    /**
     * The target starts empty, so no entry is refused unless the source holds duplicate keys,
     * which a TreeMap cannot.
     */
    public synchronized BFProperties cloneCurrent(int copyMode) {
        BFProperties copy = new BFProperties(logger.isProtected());
        copyTo(copy, copyMode, true);
        return copy;
    }

    /**
     * copyMode 0: public properties only, 2: privileged properties only,
     * anything else: all properties.
     */
    public synchronized void copyTo(BFProperties dest, int copyMode,
            boolean overwrite) {
        // Entries keep their privileged flag. An entry refused by dest (key exists and overwrite
        // is false, or dest holds it privileged and the source does not) is logged as 023 and
        // skipped, and the loop goes on.
        java.util.Set set = propList.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry curr = (Map.Entry) it.next();
            PropertyNode currN = ((PropertyNode) curr.getValue());
            if (copyMode == 0 && currN.privileged) {
                continue;
            }
            if (copyMode == 2 && !currN.privileged) {
                continue;
            }
            if (!dest.setProperty((String) curr.getKey(),
                    currN.value, currN.privileged, overwrite)) {
                logger.log(Level.CONFIG, "023",
                        (String) curr.getKey());
            }
        }
    }


    /**
     * Overload, not an override of Object.equals: true only when both stores have the same keys
     * with equal values and equal flags.
     */
    public synchronized boolean equals(BFProperties other) {
        return (propList.equals(other.propList));
    }


    public synchronized void setProperties(String propList,
            boolean overwrite) {
        // Splitting happens before decoding, so encoded separators reach the value intact:
        // "plist=henry%3dford%2cotto%3d%3dwaalkes" is one segment and yields plist =
        // "henry=ford,otto==waalkes".
        String[] pList = kvPair.split(propList);
        for (int i = 0; i < pList.length; i++) {
            String kvp = pList[i];
            // Empty segments from ",,", "&&" or a separator at either end are skipped without
            // logging.
            if (kvp.length() == 0) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; "=x" gives an
            // empty key.
            int deli = kvp.indexOf("=");
            if (deli >= 0) {
                String key = unescape(kvp.substring(0, deli));
                String val = unescape(kvp.substring(deli + 1));
                // Always stored as non-privileged, so a key already held as privileged keeps its
                // value and 023 is logged.
                if (!setProperty(key, val, false, overwrite)) {
                    logger.log(Level.CONFIG, "023", key);
                }
            } else {
                // A segment without '=' (for example "anton") is logged as 024 and ignored.
                logger.log(Level.CONFIG, "024", kvp);
            }
        }
    }


    /**
     * getMode filters as copyMode does. The output can be read back by setProperties, but every
     * entry then comes back non-privileged. Example: anna = "boli + ka" is written as
     * "anna=boli+%2B+ka".
     */
    public synchronized String getProperties(boolean uriStyle, int getMode) {
        StringBuffer ret = new StringBuffer("");
        char deliChar = uriStyle ? '&' : ',';
        boolean first = true;
        java.util.Set set = propList.entrySet();

        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry curr = (Map.Entry) it.next();
            PropertyNode currN = ((PropertyNode) curr.getValue());
            if (getMode == 0 && currN.privileged) {
                continue;
            }
            if (getMode == 2 && !currN.privileged) {
                continue;
            }
            // The separator goes only between entries, so an empty store or filter result yields
            // "".
            if (first) {
                first = false;
            } else {
                ret.append(deliChar);
            }
            ret.append(escape((String) curr.getKey()));
            ret.append('=');
            ret.append(escape((currN.value)));
        }
        return ret.toString();
    }

    /**
     * UTF-8 support is required of every Java platform, so the empty fallback is not expected.
     */
    private String escape(String data) {
        try {
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed '%'
     * sequence, which propagates out of setProperties.
     */
    private String unescape(String data) {
        try {
            return URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Returns false without changing anything when the key exists and overwrite is false, or when
     * a non-privileged value would replace a privileged one. A privileged write may replace any
     * entry, and the stored flag is always the one passed in.
     */
    public synchronized boolean setProperty(String propName, String propValue,
            boolean privileged, boolean overwrite) {
        PropertyNode oldN = (PropertyNode) propList.get(propName);
        if (oldN != null) {
            if (!overwrite) {
                return false;
            }
            if (!privileged && oldN.privileged) {
                return false;
            }
        }
        PropertyNode newN = new PropertyNode(propValue, privileged);
        propList.put(propName, newN);
        if (propName.startsWith("-")) {
            hasHiddenProps = true;
        }
        return true;
    }

    public synchronized boolean isPrivileged(String propName) {
        PropertyNode currN = (PropertyNode) propList.get(propName);
        if (currN == null) {
            return false;
        }
        return currN.privileged;
    }

    /**
     * null means the key is absent, which keeps it apart from a stored empty string.
     */
    public synchronized String getProperty(String propName) {
        PropertyNode currN = (PropertyNode) propList.get(propName);
        if (currN == null) {
            return null;
        }
        return currN.value;
    }

    /**
     * Removes the entry whatever its privilege; the result says whether it existed.
     */
    public synchronized boolean delProperty(String propName) {
        PropertyNode currN = (PropertyNode) propList.remove(propName);
        if (currN == null) {
            return false;
        }
        return true;
    }

    /**
     * Key names in ascending order, filtered as in copyTo; empty array when nothing matches.
     */
    public synchronized String[] enumProperties(int getMode) {
        String[] ret = new String[0];
        Vector collector = new Vector();
        java.util.Set set = propList.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry curr = (Map.Entry) it.next();
            PropertyNode currN = (PropertyNode) curr.getValue();
            if (getMode == 0 && currN.privileged) {
                continue;
            }
            if (getMode == 2 && !currN.privileged) {
                continue;
            }
            collector.add(curr.getKey());
        }
        ret = (String[]) collector.toArray(ret);
        return ret;
    }

    @Override
    public synchronized String toString() {
        // One line per entry: "+P " for privileged or "-P " otherwise, then key, " := " and the
        // value, ended by the platform line separator.
        StringBuffer ret = new StringBuffer("(BFProperties:");
        ret.append(crlf);
        java.util.Set set = propList.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry curr = (Map.Entry) it.next();
            PropertyNode currN = (PropertyNode) curr.getValue();
            if (currN.privileged) {
                ret.append("+P ");
            } else {
                ret.append("-P ");
            }
            String key = (String) curr.getKey();
            ret.append(key);
            ret.append(" := ");
            // hidden properties (and the property list containing them) are not dumped
            boolean noDump = false;
            if (key.startsWith("-")) {
                noDump = true;
            } else if (key.equals("bpc.propertylist")) {
                noDump = hasHiddenProps;
            }
            if (noDump) {
                ret.append("???");
            } else {
                ret.append(currN.value);
            }
            ret.append(crlf);
        }
        ret.append("BFProperties)");
        ret.append(crlf);
        return ret.toString();
    }

    /**
     * Demonstration: the second "hugo" write is refused (non-privileged over privileged),
     * setProperties logs 024 for "anton", and cloneCurrent(2) keeps only hugo and anna.
     */
    public static void main_(String[] args) {
        BFProperties prop1 = new BFProperties(false);
        prop1.setProperty("hugo", "boss", true, true);
        prop1.setProperty("otto", "waalkes", false, true);
        prop1.setProperty("anna", "boli + ka", false, true);
        prop1.setProperty("escaper", "&Here, *escaping* = necessary?!", false, true);
        prop1.setProperties("hugo=boss,anton,otto=emil,plist=henry%3dford%2cotto%3d%3dwaalkes", true);
        System.out.println(prop1.toString());
        System.out.println(prop1.getProperties(false, 1));
        prop1.setProperty("hugo", "you should see this", true, true);
        prop1.setProperty("hugo", "WRONG IF VISIBLE !!!", false, true);
        prop1.setProperty("otto", "Der Film", false, true);
        prop1.setProperty("anna", "conda", true, true);
        System.out.println(prop1.toString());
        BFProperties privClone = prop1.cloneCurrent(2);
        System.out.println(privClone.toString());
        BFProperties allClone = prop1.cloneCurrent(1);
        System.out.println(allClone.toString());
    }
}
