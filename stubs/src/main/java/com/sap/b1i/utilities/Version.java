/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the version of the archive.
 */
package com.sap.b1i.utilities;

/**
 * The version of com.sap.b1i.utilities.
 **/
public class Version {

    private static final int MAJOR = 0;
    private static final int MINOR = 33;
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
     * This archive depends on no other archive.
     * @return null (compatible)
     **/
    public static String[][] checkCompatibility() {
        return null;
    }
}
