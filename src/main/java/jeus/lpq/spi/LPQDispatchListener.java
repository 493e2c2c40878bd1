package jeus.lpq.spi;

import jeus.lpq.common.LPQException;

/**
 * Told what became of each queued message. Set with LPQAgent.setProcessCompleteListener.
 */
public interface LPQDispatchListener<T> {
    void onComplete(T message);

    void onException(T message, Exception e);

    void onFailure(T message, LPQException e);
}
