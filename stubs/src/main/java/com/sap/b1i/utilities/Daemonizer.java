/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * stops registered background tasks at the end of the process.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered background tasks and stops them all when the JVM shuts down.
 **/
public class Daemonizer {

    private static final List<Daemonize> TASKS = new ArrayList<>();

    /**
     * Registers the task to be stopped at shutdown.
     **/
    public static void registerDaemonization(final Daemonize task) {
        synchronized (TASKS) {
            if (TASKS.isEmpty()) {
                Runtime.getRuntime().addShutdownHook(new Thread(Daemonizer::daemonizeAll,
                    "Daemonizer"));
            }
            TASKS.add(task);
        }
    }

    private static void daemonizeAll() {
        synchronized (TASKS) {
            for (Daemonize task : TASKS) {
                task.daemonize();
            }
        }
    }
}
