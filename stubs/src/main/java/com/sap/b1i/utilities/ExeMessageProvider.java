/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * numbered message texts from a resource bundle.
 */
package com.sap.b1i.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of numbered messages, read from a resource bundle whose keys are the numbers in
 * decimal ("20", "139"). A missing bundle or number gives the number itself.
 **/
public class ExeMessageProvider {

    private final ResourceBundle bundle;

    /**
     * @param bundleBaseName  base name of the resource bundle, e.g. "a.b.Msgs" for
     *                        a/b/Msgs.properties on the class path
     **/
    public ExeMessageProvider(final String bundleBaseName) {
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle(bundleBaseName);
        }
        catch (MissingResourceException ex) {
            // Every message then prints as its number.
        }
        bundle = b;
    }

    /**
     * @return the text of the message, or the number if there is none
     **/
    public String getMessage(final int index) {
        final String key = String.valueOf(index);
        try {
            return bundle == null ? key : bundle.getString(key);
        }
        catch (MissingResourceException ex) {
            return key;
        }
    }
}
