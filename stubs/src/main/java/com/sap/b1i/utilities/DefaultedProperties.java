/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a configuration file loaded over default values.
 */
package com.sap.b1i.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties filled by defaulters first, in array order, and then by a properties file whose
 * values override the defaults.
 **/
public class DefaultedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * @param defaulters  applied in array order
     * @param cfgFile     path of the file (java.util.Properties format)
     * @throws UtilException if the file cannot be read
     **/
    public DefaultedProperties(final PropertyDefaulter[] defaulters, final String cfgFile)
        throws UtilException {

        this(defaulters);
        try (InputStream in = new FileInputStream(cfgFile)) {
            load(in);
        }
        catch (IOException | IllegalArgumentException ex) {
            throw new UtilException("Cannot read configuration file " + cfgFile, ex);
        }
    }

    /**
     * The defaults only.
     **/
    protected DefaultedProperties(final PropertyDefaulter[] defaulters) {
        for (PropertyDefaulter d : defaulters) {
            d.setDefaults(this);
        }
    }

    /**
     * @return the trimmed value, "" for an absent key
     **/
    public String getStringProperty(final String key) {
        final String val = getProperty(key);
        return val == null ? "" : val.trim();
    }

    /**
     * @throws UtilException if the key is absent or its value is not an int
     **/
    public int getIntProperty(final String key) throws UtilException {
        final String val = getStringProperty(key);
        try {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException ex) {
            throw new UtilException("Property " + key + " is not an integer: '" + val + "'", ex);
        }
    }

    /**
     * One "key=value" line per key, sorted.
     **/
    public synchronized String toString() {
        final StringBuilder ret = new StringBuilder();
        for (String key : new TreeSet<>(stringPropertyNames())) {
            ret.append(key).append('=').append(getProperty(key)).append('\n');
        }
        return ret.toString();
    }
}
