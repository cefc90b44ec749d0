/*
 * Fills a java.util.Properties object with the default values of the bpc.* configuration keys:
 * three numeric settings from the public constants, empty JDBC connection entries, a true flag and
 * a history depth of "0".
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.PropertyDefaulter;

import java.util.Properties;

/**
 * The current default properties of the configuration.
 */
public class BPCDefaultProperties implements PropertyDefaulter {
  public final static int MAXDUMPSIZE = 0;
  public final static int THREADS = -2;

  public final static int REUSELIMIT = 1;

  /**
   * Unconditionally sets every key, replacing any value already in props; numbers are stored as
   * decimal strings.
   */
  public void setDefaults(Properties props) {
    props.setProperty("bpc.threads", String.valueOf(THREADS));
    props.setProperty("bpc.reuseLimit", String.valueOf(REUSELIMIT));
    props.setProperty("bpc.maxDumpSize", String.valueOf(MAXDUMPSIZE));
    props.setProperty("bpc.jdbc_driver", "");
    props.setProperty("bpc.jdbc_url", "");
    props.setProperty("bpc.jdbc_owner", "");
    props.setProperty("bpc.jdbc_user", "");
    props.setProperty("bpc.jdbc_password", "");
    props.setProperty("bpc.jdbc_encpassword", "");
    props.setProperty("bpc.allowBestXslProfile", "true");
    props.setProperty("bpc.historyDepth", "0");
  }
}
