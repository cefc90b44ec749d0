/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * the configuration of the coordination service.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.DefaultedProperties;
import com.sap.b1i.utilities.PropertyDefaulter;
import com.sap.b1i.utilities.UtilException;

/**
 * Configuration properties over the cos.* defaults of {@link COSDefaultProperties}.
 **/
public class COSProperties extends DefaultedProperties {

    private static final long serialVersionUID = 1L;

    /**
     * The defaults only (local mode).
     **/
    public COSProperties() {
        super(new PropertyDefaulter[] { new COSDefaultProperties() });
    }

    /**
     * The defaults, overridden by the values of a properties file.
     * @param cfgFile  path of the file (java.util.Properties format)
     * @throws UtilException if the file cannot be read
     **/
    public COSProperties(final String cfgFile) throws UtilException {
        super(new PropertyDefaulter[] { new COSDefaultProperties() }, cfgFile);
    }
}
