/*
 * Links a message to its record, the store plus the RID it returned, so getContent can reload the
 * content from that store.
 */
package jeus.lpq.common.store;

import jeus.store.StoreRid;

public class StoreReference <T> {
    StoreRid rid;
    AbstractLPQStore<T> store;

    public StoreReference(AbstractLPQStore<T> store, StoreRid rid) {
        this.store = store;
        this.rid = rid;
    }

    public StoreRid getRid() {
        return rid;
    }

    public AbstractLPQStore<T> getStore() {
        return store;
    }

    public T getContent() {
        return store.getContent(rid);
    }
}
