/*
 * Stand-in for the platform's countdown timer.
 */
package jeus.util;

public class Timer {
    private final long deadline;
    private boolean cancelled;

    /**
     * Counts down from the given milliseconds.
     */
    public Timer(long millis) {
        deadline = System.currentTimeMillis() + millis;
    }

    /**
     * The time left, zero or less once it has run out.
     */
    public long elapsed() {
        return deadline - System.currentTimeMillis();
    }

    /**
     * Waits the given time, or until the time runs out or the timer is cancelled, and returns the
     * time left.
     */
    public synchronized long elapsWhile(long millis) {
        long end = Math.min(System.currentTimeMillis() + millis, deadline);
        long wait;
        while (!cancelled && (wait = end - System.currentTimeMillis()) > 0) {
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return elapsed();
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }
}
