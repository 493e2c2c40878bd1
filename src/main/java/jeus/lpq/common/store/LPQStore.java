/*
 * Operations a queue uses to persist a message and later drop it.
 */
package jeus.lpq.common.store;

import jeus.lpq.common.message.LPQMessage;

public interface LPQStore <T> {
    boolean store(LPQMessage<T> msg);

    void complete(LPQMessage<T> msg);

    void remove(LPQMessage<T> msg);
}
