/*
 * Stand-in for the platform's thread pool factory.
 */
package jeus.server.work;

public class ManagedThreadPoolFactory {

    public static ManagedThreadPool createManagedThreadPool(String name, int min, int max) {
        return new ManagedThreadPool(name, min, max);
    }
}
