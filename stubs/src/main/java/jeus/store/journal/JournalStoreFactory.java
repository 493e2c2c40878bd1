/*
 * Stand-in for the platform's journal store factory.
 */
package jeus.store.journal;

import jeus.store.StoreFactory;

public class JournalStoreFactory extends StoreFactory {

    public JournalStoreConfig createStoreConfig(String baseDir) {
        return new JournalStoreConfig(baseDir);
    }

    public JournalStore createStore(JournalStoreConfig config) {
        return new JournalStore(config);
    }
}
