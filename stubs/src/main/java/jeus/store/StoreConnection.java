/*
 * Stand-in for the platform store's connection, through which records are written and read.
 */
package jeus.store;

import java.nio.ByteBuffer;

public interface StoreConnection {
    void registerRecoveryListener(StoreRecoveryListener listener);

    /**
     * Writes the buffers as one record, forced to disk when sync is true. The flag is accepted
     * and not used by this stand-in.
     */
    StoreRid insert(boolean sync, boolean flag, ByteBuffer[] data) throws StoreException;

    void delete(StoreRid rid) throws StoreException;

    void batchDelete(StoreRid[] rids) throws StoreException;

    ByteBuffer read(StoreRid rid) throws StoreException;

    void close();
}
