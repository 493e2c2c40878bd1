/*
 * Shares one journal store across the JVM for each queue name and base directory, with the stores
 * map as the lock for both methods. The first caller for a key configures the journal from the
 * queue config, creates it, registers its listener for recovery and starts it. Later callers with
 * that key get only a new connection and register no listener. Connection names are the queue name
 * plus a global counter. shutdownStore closes and forgets a store once no connections remain on
 * it.
 */
package jeus.lpq.common.store.journal;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.common.LPQConfig;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreFactory;
import jeus.store.StoreRecoveryListener;
import jeus.store.journal.JournalStore;
import jeus.store.journal.JournalStoreConfig;
import jeus.store.journal.JournalStoreFactory;
import jeus.util.logging.JeusLogger;

public class JournalLPQStoreManager {
    private static JeusLogger logger = JeusLogger.getLogger(JournalLPQStoreManager.class);

    private static final HashMap<String, JournalStore> stores = new HashMap<String, JournalStore>();
    private static AtomicInteger idGenerator = new AtomicInteger(0);

    public static StoreConnection getStoreConnection(LPQConfig config, StoreRecoveryListener listener) throws StoreException {
        synchronized(stores) {
            // The key is the name followed by the directory's hash, e.g. name "q1" with hash 42
            // gives "q142".
            String key = config.getName() + config.getStoreBaseDir().hashCode();
            if(stores.containsKey(key)) {
                JournalStore store = stores.get(key);
                // Callers after the first get no recovery callbacks, since their listener is never
                // registered.
                return store.createConnection(config.getName() + idGenerator.getAndIncrement());
            }

            JournalStoreFactory storeFactory = (JournalStoreFactory)StoreFactory.getStoreFactory("journal");
            JournalStoreConfig journalStoreConfig = (JournalStoreConfig)storeFactory.createStoreConfig(config.getStoreBaseDir());
            journalStoreConfig.setInitialLogFileCount(config.getInitialLogFileCount());
            journalStoreConfig.setMaxLogFileCount(config.getMaxLogFileCount());
            journalStoreConfig.setLogFileSize(config.getLogFileSize());

            if(logger.isLoggable(JeusMessage_LPQ._2002_LEVEL)) {
                logger.log(JeusMessage_LPQ._2002_LEVEL, JeusMessage_LPQ._2002, config.getName());
            }

            JournalStore store = (JournalStore)storeFactory.createStore(journalStoreConfig);
            stores.put(key, store);

            StoreConnection connection = store.createConnection(config.getName() + idGenerator.getAndIncrement());
            // The listener is registered before the store starts, so any recovery callbacks from
            // start reach it.
            connection.registerRecoveryListener(listener);
            try {
                store.start();
            } catch(StoreException | RuntimeException e) {
                // A journal that failed to start is not kept: a later caller opens it anew.
                connection.close();
                // If start fails, the key is dropped, so a later caller creates the journal again.
                stores.remove(key);
                throw e;
            }

            return connection;
        }
    }

    public static void shutdownStore(LPQConfig config) {
        synchronized(stores) {
            String key = config.getName() + config.getStoreBaseDir().hashCode();
            JournalStore store = stores.get(key);
            // The store stays open while any connection is still counted; if close throws, the
            // entry stays in the map for a later call.
            if(store != null && store.getTotalConnectionCount() == 0) {
                try {
                    store.close();
                    stores.remove(key);
                } catch(StoreException e) { }
            }
        }
    }
}
