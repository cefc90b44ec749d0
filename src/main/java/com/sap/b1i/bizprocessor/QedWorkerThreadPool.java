package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.Daemonize;
import com.sap.b1i.utilities.Daemonizer;
import com.sap.b1i.utilities.LongSequenceKey;
import com.sap.b1i.utilities.NotifiedQueue;
import com.sap.b1i.utilities.PackageLogger;

import java.util.Date;

/* ******************************************************** */
/* ************* CLASS QEDWORKERTHREADPOOL **************** */
/* ******************************************************** */

class QedWorkerThreadPool {

    /* ---------------------------  MEMBERS  ------------------------------ */

    private QStatistics  statistics = new QStatistics();
    /**
     * Changed only while holding both this pool's monitor and globLocker; wait4AllCompletion waits
     * for it to return to 0.
     */
    private int          poolthCount = 0;                // current number of threads that use the pool

                         // GLOBAL <-> STATIC STUFF !!!

    private static QStatistics   glbStatistics = new QStatistics();  // statistics over all pools
    /**
     * A negative limit still caps threads by its absolute value, for example -2 allows 2, but jobs
     * then run on their caller's thread.
     */
    private static int           totalthLimit = 0;        // thread limit over all pools (<= 0: synchronous execution)
    private static int           notCounting = 0;         // number of non-counting threads that raise the limit
    private static int           totalthCount = 0;        // current number of threads that are in the system
    /**
     * Set by decUsage and cleared by the scheduler, so a slot released between a failed enable()
     * and the scheduler's wait is not lost.
     */
    private static boolean       globWasDecremented = false;
    /**
     * Lock order is always the pool monitor first, then globLocker; incUsage and decUsage both
     * keep it, and a new path that takes them in the other order can deadlock against them.
     */
    private static Object        globLocker = new Object();

    private static LongSequenceKey thIDSrc = new LongSequenceKey();

    /**
     * Created and started during class initialization; static fields initialize in textual order,
     * so globLocker and the counters above are already set when its thread first runs.
     */
    private static QScheduler scheduler = new QScheduler();

    /* ------------------- SCHEDULER - STATIC   ----------------------------- */

    private static class QScheduler extends Thread implements Runnable, Daemonize{

        /**
         * Jobs are admitted strictly in queue order: while the head job cannot get a slot, every
         * job behind it waits too, even for another pool.
         */
        private NotifiedQueue   jobQ = new NotifiedQueue();    // the Q that schedules the jobs that want to start
        private static final String QSNAME = "BPC-QScheduler";

        private QScheduler() {

            super(QSNAME);              // constructor of the base-class: thread

            setDaemon(true);            // you MUST set the daemon-property because otherwise the queue-thread will keep
                                        // the JVM alive which means that it will never shutdown!!!

            start();    // the scheduler waits on the Q until someone puts the first element in it...

            Daemonizer.registerDaemonization(this);

        }   // QScheduler()

        /**
         * Cancels the job queue; the scheduler thread ends once get returns null.
         */
        public void daemonize() {
            jobQ.setCancel(true);
        }   // daemonize()

        public String getTaskName() {
            return QSNAME;
        }   // getTaskName

        /**
         * The single thread that hands out execution slots; it blocks on the queue, then retries
         * enable() on the head job until a slot frees up.
         */
        public void run() {

            while (true) {

                QedWorkerThread currJob = (QedWorkerThread) jobQ.get(true);

                // A null job ends the scheduler loop and with it the thread.
                if (currJob == null) {
                    return;
                }

                         // we have to wait until we can increase the usage again ...

                while (!currJob.enable()) {

                         // so lets wait until someone finished and decremented his usage...

                    wait4UsageDecrementing();

                }   // while

            }   // while

        }   //run()

        /**
         * The stamp is set before the put, so the scheduler can never dequeue a job that has not
         * yet been enqueue-stamped.
         */
        private void putJob2Q(QedWorkerThread job) {

            job.setQueueStamp(true);

            jobQ.put(job);

        }   // putJob2Q()

    }   // QScheduler - Class

    /* ---------------------- STATISTICS - OBJECT TYPE  ---------------------------- */

    static class QStatistics {

         /* ------------------------ MEMBERS ------------------------------- */

        private long    postings;
        private long    lastTime;
        private long    waitTime;
        private long    minTime;
        private long    maxTime;

         /* ------------------------ CONSTRUCTOR ------------------------------- */

        private QStatistics() {

            reset();

        }   // QStatistics()

          /* ------------------------ OTHER METHS ------------------------------- */

        private synchronized void considerJob(QedWorkerThread job) {

            // Times are milliseconds taken from the job's queue stamps; a job that was never
            // enqueued adds a wait of 0.
            postings++;

            lastTime = job.getWaitTime();

            // -1 marks an empty minimum, so the first job always sets it.
            if ((minTime == -1) || (lastTime < minTime)) {
                minTime = lastTime;
            }   //
            if (lastTime > maxTime) {
                maxTime = lastTime;
            }   //

            waitTime += lastTime;

        }   // considerJob()

        synchronized void reset() {

            postings = 0;
            lastTime = 0;
            waitTime = 0;
            minTime = -1;      // -1: no job considered yet
            maxTime = 0;

        }   // reset()

        synchronized long getPostings() {

            return postings;

        }   // getPostings()

        synchronized long getTotWaitTime() {

            return waitTime;

        }   // getTotWaitTime()

        synchronized long getLastWaitTime() {

            return lastTime;

        }   // getLastWaitTime()

        synchronized long getMinWaitTime() {

            return minTime == -1 ? 0 : minTime;

        }   // getMinWaitTime()

        synchronized long getMaxWaitTime() {

            return maxTime;

        }   // getMaxWaitTime()

        synchronized long getAvgWaitTime() {

            // Integer division: 10 ms over 3 postings gives 3.
            return postings == 0 ? 0 : waitTime / postings;

        }   // getAvgWaitTime()

        public synchronized String toString() {

            return "PST: " + getPostings() +
                   ", MIN: " + getMinWaitTime() +
                   ", AVG: " + getAvgWaitTime() +
                   ", MAX: " + getMaxWaitTime() +
                   ", TOT: " + getTotWaitTime();

        }   // toString()


    }   // QStatistics - Class

/**
 * Inner class, so each job belongs to the pool that created it and its incUsage/decUsage calls
 * count against that pool. A job object can be started again after it ended, because wait4Enabling
 * clears enabled.
 */
class QedWorkerThread {

     /* ---------------------------  MEMBERS  ------------------------------ */

    private String               loggingUnitKey = null;

    private BeforeAfterThread    batRun;
    private String               thName;
    private boolean              enabled = false;
    /**
     * false means this job raises the limit for itself instead of using one of the counted slots.
     */
    private boolean              counts = true;
    private QStatistics          statistics = new QStatistics();

    private long                 enQStamp = 0;
    private long                 deQStamp = 0;

      /* -------------- INTERNAL CLASS: the thread-actions ------------------- */

    private class BeforeAfterThread implements Runnable {

        private Runnable    runTask;

        private BeforeAfterThread(Runnable runTask) {

            this.runTask = runTask;

        }   // BeforeAfterThread()

        /**
         * Creates a fresh thread on every call, named after the job.
         */
        private synchronized void start() {

             Thread     th = new Thread(this, thName);
             th.start();


        }   // start()

        /**
         * Holds the batRun monitor for the whole task; wait4Completion relies on this.
         */
        public synchronized void run() {

            PackageLogger.addThreadToLoggingUnit(loggingUnitKey);

            try {

                runTask.run();

            } finally {

                // Releases the slot even when the task throws; without it the pool count would
                // never reach 0.
                decUsage(counts);

            }   // try

        }   // run()

    }   // BeforeAfterThread - CLASS for the worker-thread (used for the above mentioned 'void run()')

    /* ---------------------- CONSTRUCTOR  ---------------------------- */

    private QedWorkerThread(Runnable runTask, boolean counts, String loggingUnitKey) {

        String cntFlag = "!";   // !! implicit 'Counts'..

        if (!counts) {
            cntFlag = "~";      // !! implicit 'NOT COUNTS'..
        }   //

        try {
            // For example "QedWT!17" for a counting job and "QedWT~17" for a non-counting one.
            thName = "QedWT" + cntFlag + thIDSrc.getLongSequenceKey();
        } catch (Exception ex) {
            thName = "QedWT" + cntFlag + "???";
        }   //

        this.counts = counts;

        batRun = new BeforeAfterThread(runTask);

        this.loggingUnitKey = loggingUnitKey;

    }   // QedWorkerThread()

    /* ----------------------- IMPLEMENTATION ---------------------------- */

    String getName() {

        return thName;

    }   // getName()

    /**
     * Read again after permission was granted, so a limit changed while waiting decides between
     * inline and threaded execution.
     */
    boolean willExecuteSynchronous() {

        return getThLimit() <= 0;

    }   // willExecuteSynchronous()

    /**
     * Blocks the caller until the scheduler has granted a slot, then runs the task inline or on a
     * new thread.
     */
    void start() {

        requestExecutionPermission(this);

        if (willExecuteSynchronous()) {
            batRun.run();
        } else {
            batRun.start();   // here a new thread will be created to run the job !!!
        }   // if (...)

    }   // start()

    /**
     * Returns once the batRun monitor is free; it waits only for a run that already holds it, so a
     * call made before the worker thread enters run returns at once.
     */
    void wait4Completion() {

        synchronized(batRun) {

        }   // synchronized

    }   // wait4Completion()

    /**
     * Called repeatedly by the scheduler; returns false until the pool grants a slot.
     */
    synchronized boolean enable() {

         // if you have anyhow been switched on, just return....

        if (enabled) {
            return true;
        }   // if

        if (!incUsage(counts)) {
            return false;
        }   // if

        // Closes the wait-time interval opened in putJob2Q before the caller can read it.
        setQueueStamp(false);

         // ONLY NOW SWITCH ON, because otherwise I would say 'enabled == true' and would
         // then not awake before I finally successfully entered the procedure (and this
         // would be a mess because the executed could finish before I say 'hello' I have a thread
         // now at your disposal!)

        enabled = true;

         // Now notify the thread, so that the caller can start...

        notifyAll();

        return true;

    }   // enable()

    /**
     * Interrupts are ignored; the caller keeps waiting until enabled.
     */
    synchronized void wait4Enabling() {

        while(!enabled) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }   // try
        }   // while

        // Consumes the enabling so the same job can be queued and started again.
        enabled = false;

    }   // wait4Enabling()

    private synchronized void setQueueStamp(boolean enQueue) {

        Date now = new Date();

        if (enQueue) {

                // if someone sets the queue-stamp, then he considers that the sample has already been ENQUEUED
                // and does NOT yet DEQUEUE !!! to assure that he will consider a wait-time ot *0*

            enQStamp = now.getTime();

            deQStamp = enQStamp;        // assure that you won't consider a wrong wait-time!!!

        } else {

                // ok, someone sets the queue-stamp that says DE-queued !!! Then it *has* be to
                // be aquired before !!!

            if (enQStamp == 0) {
                deQStamp = 0;
            } else {
                deQStamp = now.getTime();
            }   //

        }   // if

    }   // setQueueStamp()

    private synchronized long getWaitTime() {

        // Milliseconds; 0 while the job is still queued.
        return deQStamp - enQStamp;

    }   // getWaitTime()

    private void considerJob() {

        statistics.considerJob(this);

    }   // considerJob()

    QStatistics getThStatistics() {

        return statistics;

    }   // getThStatistics()

}   // QedWorkerThread - class

    /**
     * Pass counts=false for jobs that must not be held back by the thread limit.
     */
    QedWorkerThread createQedWorkerThread(Runnable runTask, boolean counts, String loggingUnitKey) {

        return new QedWorkerThread(runTask, counts, loggingUnitKey);

    }   // createQedWorkerThread()

    /**
     * Interrupts are ignored. A counting job of this pool that calls this never returns, because
     * its own count is released only after it ends.
     */
    synchronized void wait4AllCompletion() {

        // ATT: Only the producing tasks can publish the result that I am waiting for !!!!

        while (poolthCount != 0) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }   //
        }   // while

    }   // wait4AllCompletion()

    /* ------------------- IMPLEMENTATION ---------------------------- */

    private void requestExecutionPermission(QedWorkerThread job) {

        // Enqueue first, then block; statistics are taken only after the slot was granted.
        scheduler.putJob2Q(job);

        job.wait4Enabling();

        maintainStatistics(job);

    }   // requestExecutionPermission()

    private synchronized boolean incUsage(boolean counts) {

        synchronized(globLocker) {

            // With a nonzero limit, a non-counting job raises the effective limit before the
            // check, so it admits itself: with limit 2, 2 running threads and notCounting 0,
            // notCounting becomes 1, effLimit 3, and the job starts.
            if ((totalthLimit != 0) && (!counts)) {
                notCounting++;
            }   // if

            int effLimit = totalthLimit;

            if (totalthLimit < 0) {
                effLimit = - effLimit;
            }   // if

            effLimit += notCounting;

            // An effective limit of 0 means no limit at all.
            if ((totalthCount < effLimit) ||
                (effLimit == 0)) {

                totalthCount++;
                poolthCount++;

                return true;

            } else {

                // A refused non-counting job gives its raise back; the scheduler retries it.
                if ((totalthLimit != 0) && (!counts)) {
                    notCounting--;
                }   // if

                return false;

            }   //
        }   // synchronized
    }   // incUsage()

    private synchronized void decUsage(boolean counts) {

        synchronized(globLocker) {

            if ((totalthLimit != 0) && (!counts)) {
                notCounting--;
            }   // if

            // Counts are only decremented while positive, so an extra call cannot push them below
            // 0.
            if (poolthCount > 0) {

                     // if during these 'if's the counts do anyhow change then we are lost.....
                     // the size-limitation-logic within the pool is synced, so I can be shure that
                     // then I am any way able to do the decrementing BUT I CAN'T BE SURE THAT
                     // ALL ARE HERE BECAUSE I (and other threads) might have been delayed

                poolthCount--;

                // Wakes wait4AllCompletion on this pool.
                notifyAll();

                if (totalthCount > 0) {

                    totalthCount--;
                    globWasDecremented = true;

                    // Wakes the scheduler if it is blocked in wait4UsageDecrementing.
                    globLocker.notifyAll();

                }   // if

            }   // if

        }   // synchronized

    }   // decUsage()

    synchronized int getPoolThCount() {

        return poolthCount;

    }   // getPoolThCount()

    private void maintainStatistics(QedWorkerThread job) {

        job.considerJob();

        statistics.considerJob(job);
        glbStatistics.considerJob(job);

    }   // maintainStatistics()

    QStatistics getStatistics() {

        return statistics;

    }   // getStatistics()

    static QStatistics getGlbStatistics() {

        return glbStatistics;

    }   // getGlbStatistics()

    /**
     * A limit of 0 resets notCounting because the limit no longer applies; a negative limit still
     * caps by its absolute value, so running non-counting jobs stay counted.
     */
    static void setThLimit(int newLimit) {

        synchronized(globLocker) {
            totalthLimit = newLimit;

            if (newLimit == 0) {
                notCounting = 0;
            }   // if

        }   // synchronized
    }   // setThLimit()

    /**
     * Locked so that every thread reads the current limit.
     */
    static int getThLimit() {

        synchronized(globLocker) {
            return totalthLimit;
        }   // synchronized

    }   // getThLimit()

    static int getThCount() {

        synchronized(globLocker) {
            return totalthCount;
        }   // synchronized

    }   // getThCount()

    private static void wait4UsageDecrementing() {

        synchronized(globLocker) {

            // If a slot was freed after the last check, the flag is already set and the wait is
            // skipped.
            if (!globWasDecremented) {
                try {
                    globLocker.wait();
                } catch (InterruptedException ex) {
                }   //
            }   // if

            globWasDecremented = false;

        }   // synchronized

    }   // wait4UsageDecrementing()


/**
 * Starts its three jobs twice, waiting for the whole pool between rounds.
 */
private static class TestGroup extends Thread implements Runnable {

private QedWorkerThread     t1;
private QedWorkerThread     t2;
private QedWorkerThread     t3;
private QedWorkerThreadPool pool;
private String              name;

private TestGroup(QedWorkerThread t1,
                  QedWorkerThread t2,
                  QedWorkerThread t3,
                  String name,
                  QedWorkerThreadPool pool) {

    this.t1 = t1;
    this.t2 = t2;
    this.t3 = t3;
    this.name = name;
    this.pool = pool;

}   // TestGroup

public void run() {

    for (int i = 0; i < 2; i++) {

        // start() may block here until the scheduler grants a slot.
        t1.start();
        t2.start();
        t3.start();

        System.out.println("Pool " + name + ": All triggered for #" + i);

        pool.wait4AllCompletion();

        System.out.println("Pool " + name + ": DONE LOOP #" + i);

    }   // for

    System.out.println("Pool " + name + ": !!! DONE !!!");

    QStatistics tot = pool.getStatistics();

    System.out.println("Pool " + name + " -> " + tot.toString());

}   // run()

}   // TestGroup - class

private static  class TestRunner implements Runnable {

private String          name;
private QedWorkerThread th = null;

private TestRunner(String name) {

    this.name = name;

}   // TestRunner()

/**
 * The job's name is appended so that output lines show which thread printed them.
 */
private void setTh(QedWorkerThread th) {

    this.th = th;

    name = name + "{" + th.getName() + "}";

}   // setTh()

public void run() {

    if (th != null) {

        QStatistics stat = th.getThStatistics();

        System.out.println(name + " -> " + stat.toString());

    }   // if

    for (int i = 0; i < 100; i++) {

        System.out.println(name + " #" + i);

    }   // for

}   // run()

}   // TestRunner - class

/**
 * args[0] is the global thread limit; with a limit <= 0 every job runs inline on its group thread.
 */
public static void main_(String[] args) {

    if (args.length == 0) {
        System.out.println("Usage: QedWorkerThreadPool <thCount>");
        return;
    }   // if

    int thCount = Integer.parseInt(args[0]);

    setThLimit(thCount);

    TestRunner ru1 = new TestRunner("P1 Hugo");
    TestRunner ru2 = new TestRunner("P1 Emil");
    TestRunner ru3 = new TestRunner("P1 Hans");

    TestRunner ru4 = new TestRunner("P2 Otto");
    TestRunner ru5 = new TestRunner("P2 Egon");
    TestRunner ru6 = new TestRunner("P2 Paul");

    QedWorkerThreadPool pool1 = new QedWorkerThreadPool();
    QedWorkerThreadPool pool2 = new QedWorkerThreadPool();

    QedWorkerThread th1 = pool1.createQedWorkerThread(ru1, true, "");
    QedWorkerThread th2 = pool1.createQedWorkerThread(ru2, true, "");
    QedWorkerThread th3 = pool1.createQedWorkerThread(ru3, true, "");

    QedWorkerThread th4 = pool2.createQedWorkerThread(ru4, true, "");
    QedWorkerThread th5 = pool2.createQedWorkerThread(ru5, true, "");
    // The only non-counting job, so pool2 may exceed the limit by one.
    QedWorkerThread th6 = pool2.createQedWorkerThread(ru6, false, "");

    ru1.setTh(th1);
    ru2.setTh(th2);
    ru3.setTh(th3);

    ru4.setTh(th4);
    ru5.setTh(th5);
    ru6.setTh(th6);

    TestGroup grp1 = new TestGroup(th1, th2, th3, "G1", pool1);
    TestGroup grp2 = new TestGroup(th4, th5, th6, "G2", pool2);

    grp1.start();
    grp2.start();

}   // main_()

}   // QedWorkerThreadPool
