/*
 * Starts AtomScheduler work on worker threads from the QedWorkerThreadPool base. createBPThread
 * wraps the scheduler, its start token and the message dumper in a BPRunnable, asks the base class
 * for a worker and starts it at once. The runnable logs messages 047 and 048 with the thread name
 * before and after the run.
 */
package com.sap.b1i.bizprocessor;

import java.util.logging.Level;

/**
 * Thread pool running AtomScheduler tasks on worker threads.
 */
class BPThreadPool extends QedWorkerThreadPool {

    /**
     * Holds one run's arguments so AtomScheduler.run can be called on the worker thread.
     */
    private class BPRunnable implements Runnable {

        private AtomScheduler workTask = null;
        private AtomStatusToken start = null;
        private PlMsgDumper dumper;

        private BPRunnable(AtomScheduler workTask,
                AtomStatusToken start, PlMsgDumper dumper) {
            this.workTask = workTask;
            this.start = start;
            this.dumper = dumper;
        }

        @Override
        public void run() {
            logger.log(Level.FINE, "047",
                    Thread.currentThread().getName());
            try {
                workTask.run(start, dumper);
            } finally {
                logger.log(Level.FINE, "048",
                        Thread.currentThread().getName());
            }
        }
    }

    void createBPThread(AtomScheduler scheduler,
            AtomStatusToken start, String loggingUnitKey, PlMsgDumper dumper) {
        // The counting flag is passed to the base pool unchanged.
        boolean counts = true;
        // atom type 10 threads are not counted
        if (start.getAtomType() == AtomDefn.INPUT) {
            counts = false;
        }
        BPRunnable runnable = new BPRunnable(scheduler, start, dumper);
        QedWorkerThreadPool.QedWorkerThread th = 
                createQedWorkerThread(runnable, counts, loggingUnitKey);
        th.start();
    }

    BPThreadPool(boolean isProtected) {
        // Protected mode is set only here; the BPRunnable instances log through this same logger.
        logger = new BPLogger(isProtected);
    }
    private BPLogger logger;
}
