/*
 * Stand-in for the platform store's checked exception.
 */
package jeus.store;

public class StoreException extends Exception {

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
