package com.sap.b1i.bizprocessor;

/**
 * Receives the payload dumps of a flow run
 *
 */

public interface PlMsgDumper {

    /**
     * Receives one payload dump with the URI of its log entry, the message id and the dump size
     * limit.
     */
    void dump(String dump, String logURI, String msgId, int maxDumpSize);

}
