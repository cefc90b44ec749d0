/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * runs a task on a thread with a big stack.
 */
package com.sap.b1i.utilities;

/**
 * Runs a task on a thread of a given stack size and waits for its end.
 **/
public class BigStackExecutor {

    /**
     * Stack size in bytes of a thread asked for with a negative size.
     **/
    private static final long DEFAULT_STACK = 64L * 1024 * 1024;

    /**
     * Runs the task and returns when it has finished.
     * @param task       the task
     * @param stackSize  0: run on the calling thread; &gt; 0: on a new thread with this stack
     *                   size in bytes (as java.lang.Thread); &lt; 0: on a new thread with a
     *                   stack of 64 MB
     * @throws Throwable what the task's run threw
     **/
    public static void execute(final Runnable task, final int stackSize) throws Throwable {
        if (stackSize == 0) {
            task.run();
            return;
        }
        final Throwable[] thrown = new Throwable[1];
        final Thread th = new Thread(null, () -> {
            try {
                task.run();
            }
            catch (Throwable t) {
                thrown[0] = t;
            }
        }, "BigStackExecutor", stackSize > 0 ? stackSize : DEFAULT_STACK);
        th.start();
        th.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }
}
