/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * the receiver of published events.
 */
package com.sap.b1i.coordservice;

/**
 * Receives the events published on the (namespace, event) pair it subscribed to.
 **/
public interface Consumer {

    /**
     * Called once per publish, with the publisher's messages (possibly an empty array).
     **/
    void ConsumeEvent(String nameSpace, String event, String[] messages);
}
