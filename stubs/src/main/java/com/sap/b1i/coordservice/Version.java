/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * the version of the archive.
 */
package com.sap.b1i.coordservice;

/**
 * The version of com.sap.b1i.coordservice.
 **/
public class Version {

    private static final int MAJOR = 0;
    private static final int MINOR = 13;
    private static final int FIXLEVEL = 0;

    public static int getMajor() {
        return MAJOR;
    }

    public static int getMinor() {
        return MINOR;
    }

    public static String getVersion() {
        return MAJOR + "." + MINOR + "." + FIXLEVEL + " (replacement)";
    }

    /**
     * This archive needs the utilities 0.33 (DefaultedProperties).
     * @return null if compatible, else one row {archive, found version, required version}
     **/
    public static String[][] checkCompatibility() {
        if (com.sap.b1i.utilities.Version.getMajor() == 0
            && com.sap.b1i.utilities.Version.getMinor() < 33) {
            return new String[][] {
                { "utl", com.sap.b1i.utilities.Version.getVersion(), "0.33.0" } };
        }
        return null;
    }
}
