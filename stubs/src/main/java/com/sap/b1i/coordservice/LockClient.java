/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * read/write locks per job id and namespace, held in this process.
 */
package com.sap.b1i.coordservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read/write locks on string keys within a namespace, owned by job ids. All locks of one job
 * are shared by its handles and never conflict with each other; a read lock is compatible with
 * the read locks of other jobs, a write lock excludes every lock of another job. A job may
 * upgrade its read lock to a write lock when no other job holds the key. A request for several
 * keys is granted as a whole or not at all, and waits at most a bounded time. The locks of a job
 * are held until {@link JobIDLockObject#releaseJobLocks()}.
 **/
public class LockClient {

    /**
     * Wait for a lock request whose timeout is negative (the project always passes -2), in ms.
     **/
    static final long DEFAULT_WAIT = 5000;

    /**
     * namespace + '\n' + key → (job id → true if write-locked). Guarded by itself.
     **/
    private static final Map<String, Map<String, Boolean>> LOCKS = new HashMap<>();

    /**
     * job id → the entries of LOCKS it holds. Guarded by LOCKS.
     **/
    private static final Map<String, Set<String>> JOBS = new HashMap<>();

    /**
     * The handle that releases every lock of a job, in every namespace.
     **/
    public static class JobIDLockObject {

        private final String jobID;

        private JobIDLockObject(final String jobID) {
            this.jobID = jobID;
        }

        /**
         * Releases every lock of the job; repeated calls do nothing.
         **/
        public void releaseJobLocks() throws CoordServiceException {
            synchronized (LOCKS) {
                final Set<String> held = JOBS.remove(jobID);
                if (held == null) {
                    return;
                }
                for (String entry : held) {
                    final Map<String, Boolean> holders = LOCKS.get(entry);
                    holders.remove(jobID);
                    if (holders.isEmpty()) {
                        LOCKS.remove(entry);
                    }
                }
                LOCKS.notifyAll();
            }
        }
    }

    /**
     * The handle that takes the locks of a job in one namespace.
     **/
    public static class JobNsLockObject {

        private final String jobID;
        private final String nameSpace;
        private volatile boolean disposed = false;

        private JobNsLockObject(final String jobID, final String nameSpace) {
            this.jobID = jobID;
            this.nameSpace = nameSpace;
        }

        /**
         * Read locks on all keys.
         * @param timeout  wait in ms; negative = the default wait
         * @return true if all are granted, false (and none of them newly taken) otherwise
         **/
        public boolean acquireAllRLocks(final String[] keys, final int timeout)
            throws CoordServiceException {

            return acquire(keys, new boolean[keys.length], timeout);
        }

        /**
         * Write locks on all keys; see {@link #acquireAllRLocks}.
         **/
        public boolean acquireAllLocks(final String[] keys, final int timeout)
            throws CoordServiceException {

            final boolean[] write = new boolean[keys.length];
            Arrays.fill(write, true);
            return acquire(keys, write, timeout);
        }

        /**
         * A read lock on keys[i] where readOnly[i], a write lock otherwise; see
         * {@link #acquireAllRLocks}.
         **/
        public boolean acquireAllLocks2(final String[] keys, final boolean[] readOnly,
            final int timeout) throws CoordServiceException {

            final boolean[] write = new boolean[keys.length];
            for (int i = 0; i < keys.length; i++) {
                write[i] = !readOnly[i];
            }
            return acquire(keys, write, timeout);
        }

        /**
         * A write lock on one key; see {@link #acquireAllRLocks}.
         **/
        public boolean acquireLock(final String key, final int timeout)
            throws CoordServiceException {

            return acquire(new String[] { key }, new boolean[] { true }, timeout);
        }

        /**
         * Drops the job's lock on the key.
         **/
        public void releaseLock(final String key) throws CoordServiceException {
            final String entry = nameSpace + '\n' + key;
            synchronized (LOCKS) {
                final Map<String, Boolean> holders = LOCKS.get(entry);
                if (holders == null || holders.remove(jobID) == null) {
                    return;
                }
                if (holders.isEmpty()) {
                    LOCKS.remove(entry);
                }
                JOBS.get(jobID).remove(entry);
                LOCKS.notifyAll();
            }
        }

        /**
         * The in-process service is always reachable.
         **/
        public boolean Ping() throws CoordServiceException {
            return true;
        }

        /**
         * Invalidates this handle. The locks stay with the job until releaseJobLocks.
         **/
        public void dispose() {
            disposed = true;
        }

        private boolean acquire(final String[] keys, final boolean[] write, final int timeout)
            throws CoordServiceException {

            if (disposed) {
                throw new CoordServiceException("Lock object of job " + jobID + " is disposed");
            }
            final long deadline = System.currentTimeMillis()
                + (timeout < 0 ? DEFAULT_WAIT : timeout);
            synchronized (LOCKS) {
                while (!grantable(keys, write)) {
                    final long rest = deadline - System.currentTimeMillis();
                    if (rest <= 0) {
                        return false;
                    }
                    try {
                        LOCKS.wait(rest);
                    }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                final Set<String> held = JOBS.computeIfAbsent(jobID, j -> new HashSet<>());
                for (int i = 0; i < keys.length; i++) {
                    final String entry = nameSpace + '\n' + keys[i];
                    // A held write lock stays a write lock.
                    LOCKS.computeIfAbsent(entry, e -> new HashMap<>()).merge(jobID, write[i],
                        Boolean::logicalOr);
                    held.add(entry);
                }
                return true;
            }
        }

        /**
         * Whether no other job holds a lock that conflicts with the request. Holds LOCKS.
         **/
        private boolean grantable(final String[] keys, final boolean[] write) {
            for (int i = 0; i < keys.length; i++) {
                final Map<String, Boolean> holders = LOCKS.get(nameSpace + '\n' + keys[i]);
                if (holders == null) {
                    continue;
                }
                for (Map.Entry<String, Boolean> h : holders.entrySet()) {
                    if (!h.getKey().equals(jobID) && (write[i] || h.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * The handle for all locks of a job.
     **/
    public static JobIDLockObject getJobIDLockObject(final String jobID)
        throws CoordServiceException {

        return new JobIDLockObject(jobID);
    }

    /**
     * The handle for the locks of a job in a namespace; no getJobIDLockObject is needed first.
     **/
    public static JobNsLockObject getJobNsLockObject(final String jobID, final String nameSpace)
        throws CoordServiceException {

        return new JobNsLockObject(jobID, nameSpace);
    }
}
