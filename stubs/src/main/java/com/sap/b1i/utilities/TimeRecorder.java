/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * named stopwatches.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of stopwatches.
 **/
public class TimeRecorder {

    private final String name;
    private final List<SingleRecorder> recorders = new ArrayList<>();

    /**
     * A stopwatch that adds up the time between start (or restart) and stop. Each start counts
     * one measurement; restart goes on with the last measurement.
     **/
    public static class SingleRecorder {

        private final String name;
        private long total = 0;
        private int count = 0;
        private long startedAt = -1;

        private SingleRecorder(final String name) {
            this.name = name;
        }

        /**
         * Begins a new measurement.
         **/
        public synchronized void start() {
            count++;
            startedAt = System.nanoTime();
        }

        /**
         * Goes on timing the last measurement.
         **/
        public synchronized void restart() {
            startedAt = System.nanoTime();
        }

        /**
         * Adds the time since start or restart.
         **/
        public synchronized void stop() {
            if (startedAt >= 0) {
                total += System.nanoTime() - startedAt;
                startedAt = -1;
            }
        }

        /**
         * Clears the figures.
         **/
        public synchronized void reset() {
            total = 0;
            count = 0;
            startedAt = -1;
        }

        /**
         * @return name, number of measurements, total and average time in ms
         **/
        public synchronized String toString() {
            final double ms = total / 1e6;
            return String.format("%s: %d measurement(s), total %.3f ms, average %.3f ms", name,
                count, ms, count == 0 ? ms : ms / count);
        }
    }

    public TimeRecorder(final String name) {
        this.name = name;
    }

    /**
     * @return a new stopwatch of this group
     **/
    public synchronized SingleRecorder getSingleRecorder(final String name) {
        final SingleRecorder rec = new SingleRecorder(this.name + "/" + name);
        recorders.add(rec);
        return rec;
    }

    /**
     * Clears the figures of all stopwatches of this group.
     **/
    public synchronized void reset() {
        for (SingleRecorder rec : recorders) {
            rec.reset();
        }
    }
}
