/*
 * Stand-in for the platform's schedulable task.
 */
package jeus.util;

import java.util.concurrent.Future;

public abstract class ScheduleTask implements Runnable {
    private Future<?> pending;

    synchronized void setPending(Future<?> pending) {
        this.pending = pending;
    }

    /**
     * Drops the pending run, if any. The task can be scheduled again afterwards.
     */
    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
