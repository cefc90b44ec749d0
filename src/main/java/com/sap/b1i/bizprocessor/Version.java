package com.sap.b1i.bizprocessor;

/**
 * The version and information class for com.sap.b1i.bizprocessor (B1i BizProcessor).
 *
 */
public class Version
{
  private static final int    MAJOR            = 0;
  private static final int    MINOR            = 40;
  private static final int    FIXLEVEL         = 2;

  // The archive name of the package
  private static final String archive          = "com.sap.b1i.bizprocessor";

  // The timestamp of the build from the package implementation title
  private static String       timestamp        = null;

  // The version string
  private static String       version          = null;

  /**
   * Return the major version.
   *
   * @return the major version
   */
  public static int getMajor()
  {
    return MAJOR;
  }

  /**
   * Return the minor version.
   *
   * @return the minor version
   */
  public static int getMinor()
  {
    return MINOR;
  }

  /**
   * Return the fixlevel of the version.
   *
   * @return the fixlevel of the version
   */
  public static int getFixlevel()
  {
    return FIXLEVEL;
  }

  /**
   * Return the timestamp from the package implementation title.
   *
   * @return  the timestamp from the package implementation title
   */
  public static String getTimeStamp()
  {
    // Lazy and unsynchronized. Concurrent first calls may each compute the value, which is
    // harmless.
    if (timestamp == null)
    {
      Package pkg = Package.getPackage(archive);

      // getPackage returns null if no class of the package has been loaded through this class
      // loader.
      if (pkg != null)
      {
        timestamp = pkg.getImplementationTitle();
      }
      // Falls back when there is no package or the manifest has no implementation title.
      if (timestamp == null)
      {
        timestamp = "<n/a>";
      }
    }
    return timestamp;
  }

  /**
   * Return the version string. Contains version and timestamp information.
   *
   * @return the version string
   */
  public static String getVersion()
  {
    if (version == null)
    {
      // With the constants above, gives "0.40.2 (<n/a>)" when no title is found.
      version = "" + MAJOR + "." + MINOR + "." + FIXLEVEL + " ("
                + getTimeStamp() + ")";
    }
    return version;
  }

  /**
   * Check compatibility for the current version
   * @return an array of Strings containing [0] the versioned archive, [1] the version number of the found archive,
   *                            [2] the version number of the expected archive
   */
  public static String[][] checkCompatibility()
  {
    // dependencies for MAJOR = 0 versions
    if (com.sap.b1i.utilities.Version.getMajor() == 0)
    {
      // Minimums are enforced only for major version 0; any other major passes this check.
      if (com.sap.b1i.utilities.Version.getMinor() < 33)
      {
        // Only the first failing dependency is reported, as one row of archive tag, found version
        // and required version.
        String[][] problem = new String[1][3];
        problem[0][0] = "utl";
        problem[0][1] = com.sap.b1i.utilities.Version.getVersion();
        problem[0][2] = "0.33.0";
        return problem;
      }
    }
    if (com.sap.b1i.dblayer.Version.getMajor() == 0)
    {
      if (com.sap.b1i.dblayer.Version.getMinor() < 18)
      {
        String[][] problem = new String[1][3];
        problem[0][0] = "dbl";
        problem[0][1] = com.sap.b1i.dblayer.Version.getVersion();
        problem[0][2] = "0.18.0";
        return problem;
      }
    }
    if (com.sap.b1i.coordservice.Version.getMajor() == 0)
    {
      if (com.sap.b1i.coordservice.Version.getMinor() < 13)
      {
        String[][] problem = new String[1][3];
        problem[0][0] = "cos";
        problem[0][1] = com.sap.b1i.coordservice.Version.getVersion();
        problem[0][2] = "0.13.0";
        return problem;
      }
    }

    // delegate to the dependent archives' own checks
    String[][] problem = com.sap.b1i.coordservice.Version.checkCompatibility();
    // A problem reported by coordservice is returned without running the utilities check.
    if (problem != null)
      return problem;
    return com.sap.b1i.utilities.Version.checkCompatibility();
  }

  /**
   * Main method to write the version to stdout.
   *
   * @param args command line arguments
   */
  public static void main(String[] args)
  {
    System.out.println("B1iBizProcessor, " + getVersion());
  }

}
