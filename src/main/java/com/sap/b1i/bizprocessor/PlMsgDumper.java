package com.sap.b1i.bizprocessor;

/**
 * Receives a key/value pair together with a label and the current nesting level
 *
 */

public interface PlMsgDumper {

    /**
     * Receives each key/value pair with its label and nesting depth.
     */
    void dump(String key, String value, String label, int currentNest);

}
