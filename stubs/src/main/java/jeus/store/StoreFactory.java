/*
 * Stand-in for the platform's store factory lookup. It knows the journal store only.
 */
package jeus.store;

import jeus.store.journal.JournalStoreFactory;

public abstract class StoreFactory {

    public static StoreFactory getStoreFactory(String type) {
        if ("journal".equals(type)) {
            return new JournalStoreFactory();
        }
        throw new IllegalArgumentException("Unknown store type: " + type);
    }
}
