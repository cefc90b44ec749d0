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

    /**
     * @return the major version
     **/
    public static int getMajor() {
        return MAJOR;
    }

    /**
     * @return the minor version
     **/
    public static int getMinor() {
        return MINOR;
    }

    /**
     * @return "major.minor.fixlevel (timestamp)", the timestamp being the package's
     *         implementation title or &lt;n/a&gt;
     **/
    public static String getVersion() {
        Package pkg = Version.class.getPackage();
        String timestamp = pkg == null ? null : pkg.getImplementationTitle();
        return MAJOR + "." + MINOR + "." + FIXLEVEL + " ("
               + (timestamp == null ? "<n/a>" : timestamp) + ")";
    }
}
