/*
 * Checked exception whose package-visible constructors build a multi-line message from a catalog
 * text, a namespace, a job ID and one or more keys, while the public ones take a ready message, a
 * cause or both. Each constructor hands its text to Exception first and calls dump2Log afterwards.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.ExeMessageProvider;

import java.util.logging.Logger;

public class RetryableException extends Exception {

    //************************************************************************/
    // Members
    //************************************************************************/

    private static Logger                 logger = Logger.getLogger("com.sap.b1i.bizprocessor");
    /**
     * Read once when the class loads, so every assembled message separates its parts with the
     * running platform's line separator.
     */
    private static String                 crlf = System.getProperty("line.separator");
    private static ExeMessageProvider     eMessages = new ExeMessageProvider("com.sap.b1i.bizprocessor.BizProcException");

    RetryableException(String nameSpace, String jobID, String key) {

        super(assembleMsg(nameSpace, jobID, key));

        dump2Log();

    }   // RetryableException()


    RetryableException(String nameSpace, String jobID, String[] keys) {

        super(assembleMsg(nameSpace, jobID, keys));

        dump2Log();

    }   // RetryableException()

    /**
     * Wraps the single key in a one-element array so both package constructors share one message
     * layout.
     */
    private static String assembleMsg(String nameSpace, String jobID, String key) {

        String[]    keys = new String[1];

        keys[0] = key;

        return assembleMsg(nameSpace, jobID, keys);

    }   // assembleMsg()

    private static String assembleMsg(String nameSpace, String jobID, String[] keys) {

        StringBuffer    msg = new StringBuffer();

        msg.append(eMessages.getMessage(139));
        msg.append(crlf);
        msg.append(nameSpace);
        msg.append(crlf);
        msg.append(jobID);

        // Each key gets its own line after the job ID: namespace "ns", job "J1" and keys {"a","b"}
        // yield the catalog text, ns, J1, a and b on five lines; an empty array stops after the
        // job ID, and a null array throws NullPointerException here.
        for (int i = 0; i < keys.length; i++) {
            msg.append(crlf);
            msg.append(keys[i]);
        }   // for

        return msg.toString();

    }   // assembleMsg()

    public RetryableException(String message) {

        super(message);

        dump2Log();

    }   // RetryableException()

    public RetryableException(Throwable cause) {

        super(cause);

        dump2Log();

    }   // RetryableException()

    public RetryableException(String message, Throwable cause) {

        super(message, cause);

        dump2Log();

    }   // RetryableException()

    private void dump2Log() {

    }   // dump2Log()


}   // RetryableException - class
