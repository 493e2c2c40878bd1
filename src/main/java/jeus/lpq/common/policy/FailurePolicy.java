/*
 * Callback contract for a message whose delivery failed, with DISCARD and DUMP as policy codes.
 */
package jeus.lpq.common.policy;

import jeus.lpq.common.message.LPQMessage;

public interface FailurePolicy <T> {
    public static final int DISCARD = 0;
    public static final int DUMP = 1;

    public void onFail(LPQMessage<T> msg);
}
