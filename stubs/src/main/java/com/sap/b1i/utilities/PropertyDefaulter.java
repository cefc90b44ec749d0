/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the supplier of default configuration values.
 */
package com.sap.b1i.utilities;

import java.util.Properties;

/**
 * Puts default values into a configuration before its file is loaded.
 **/
public interface PropertyDefaulter {

    void setDefaults(Properties props);
}
