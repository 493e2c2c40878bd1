/*
 * A checked exception that carries a message and, optionally, the Throwable that caused it.
 */
package jeus.lpq.common;

public class LPQException extends Exception {
    public LPQException(String message) {
        super(message);
    }

    public LPQException(String message, Throwable cause) {
        super(message, cause);
    }
}
