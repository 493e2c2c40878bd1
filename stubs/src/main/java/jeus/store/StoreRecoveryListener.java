/*
 * Stand-in for the platform store's recovery callback: told of every record that a start finds.
 */
package jeus.store;

import java.nio.ByteBuffer;

public interface StoreRecoveryListener {
    void recovered(StoreRid rid, ByteBuffer buffer);
}
