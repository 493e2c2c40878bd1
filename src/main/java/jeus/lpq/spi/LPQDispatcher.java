package jeus.lpq.spi;

/**
 * Sends a message on to the remote end. The caller of the library implements it.
 */
public interface LPQDispatcher<T> {
    boolean isConnected();

    /**
     * Throws when the message could not be sent; the queue then keeps it and retries.
     */
    void dispatch(T message) throws Exception;

    boolean reconnect();
}
