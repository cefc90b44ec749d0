/*
 * Replacement of the missing archive com.sap.b1i.dblayer, written from the project's calls:
 * the version of the archive.
 */
package com.sap.b1i.dblayer;

/**
 * The version of com.sap.b1i.dblayer.
 **/
public class Version {

    private static final int MAJOR = 0;
    private static final int MINOR = 18;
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
}
