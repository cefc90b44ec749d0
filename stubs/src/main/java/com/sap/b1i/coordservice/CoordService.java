/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * start and stop of the (in-process) coordination service.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.DefaultedProperties;

/**
 * The coordination service of this process. Only the in-process service exists: locks
 * ({@link LockClient}) and publish/subscribe ({@link PubSubClient}) are shared by the jobs of
 * one process, not between processes. A configuration that names a coordination host is
 * refused.
 **/
public class CoordService {

    private static boolean running = false;

    /**
     * Starts the service.
     * @param props  configuration; its cos.hostname must be empty
     * @param flag   unused
     * @return false if the service already runs, true otherwise
     * @throws CoordServiceException if cos.hostname names a host
     **/
    public static synchronized boolean operate(final DefaultedProperties props, final boolean flag)
        throws CoordServiceException {

        final String host = props.getStringProperty("cos.hostname");
        if (host.length() > 0) {
            throw new CoordServiceException("No coordination service at host '" + host
                + "': only the in-process service exists; leave cos.hostname empty");
        }
        if (running) {
            return false;
        }
        running = true;
        return true;
    }

    /**
     * Stops the service; harmless when it does not run.
     **/
    public static synchronized void shutdown() throws CoordServiceException {
        running = false;
    }
}
