/*
 * Stand-in for the platform's shared scheduler, on one daemon thread.
 */
package jeus.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
    private static final ScheduledExecutor instance = new ScheduledExecutor();

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ScheduledExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ScheduledExecutor getInstance() {
        return instance;
    }

    public void schedule(ScheduleTask task, long time, TimeUnit unit) {
        task.setPending(executor.schedule(task, time, unit));
    }
}
