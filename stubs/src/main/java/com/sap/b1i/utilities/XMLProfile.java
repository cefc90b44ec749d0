/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the choice of the XSLT engine ("profile").
 */
package com.sap.b1i.utilities;

/**
 * XSLT profiles: 0 = "best", 1 = "jrexml" (the JDK's XSLTC), 2 = "sapxml" (Xalan-J, the default).
 * "best" resolves to jrexml if allowed by willAllowBest(true), else to sapxml.
 **/
public class XMLProfile {

    private static volatile boolean allowBest = false;

    private XMLProfile() {
    }

    /**
     * @param demanded 0, 1 or 2.
     * @return the profile really used: 1 or 2.
     **/
    public static int determineEffectiveProfile(final int demanded) {
        if (demanded == 1) return 1;
        if (demanded == 0 && allowBest) return 1;
        return 2;
    }

    /**
     * @return true: the JDK's XSLTC is always available.
     **/
    public static boolean jreXmlIsPossible() {
        return true;
    }

    /**
     * Sets whether profile "best" may choose jrexml.
     * @param allow true to allow it.
     * @throws UtilException declared for the callers; the setting is always accepted.
     **/
    public static void willAllowBest(final boolean allow) throws UtilException {
        allowBest = allow;
    }
}
