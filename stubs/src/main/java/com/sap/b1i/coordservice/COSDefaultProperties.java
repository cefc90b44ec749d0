/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * the defaults of the cos.* configuration keys.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.PropertyDefaulter;

import java.util.Properties;

/**
 * The default cos.* properties: an empty cos.hostname means the in-process service.
 **/
public class COSDefaultProperties implements PropertyDefaulter {

    public void setDefaults(final Properties props) {
        props.setProperty("cos.hostname", "");
    }
}
