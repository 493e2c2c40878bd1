/*
 * RID for the in-memory store, holding only the message ID that keys its map.
 */
package jeus.lpq.common.store.inmemory;

import jeus.store.StoreRid;

public class InMemoryStoreRid implements StoreRid {
    private int id;

    public InMemoryStoreRid(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
