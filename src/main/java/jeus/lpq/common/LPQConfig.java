/*
 * Keeps LPQ settings as properties whose keys all start with the jeus.lpq. prefix, filled first
 * from the JVM system properties and then, with the second constructor, from a caller's
 * Properties. Each setting pairs a key constant with a default constant, and its getter hands both
 * to the typed readers inherited from Config. getName differs from the other getters: it writes
 * its default into the config the first time it is read. Store settings share the store. and
 * store.journal. sub-prefixes. Two of the settings, check-alive interval and keep-alive time, have
 * getters but no setters.
 */
package jeus.lpq.common;

import java.util.Properties;

import jeus.util.config.Config;

public class LPQConfig extends Config {
    /**
     * Every key below is built by appending to this prefix, so each one passes the check in
     * accept.
     */
    public static final String PROPERTY_PREFIX = "jeus.lpq.";

    public static final String NAME = PROPERTY_PREFIX + "name";
    /**
     * Also the base of DEFAULT_STORE_BASE_DIR, which makes that default "JEUS_LPQ_STORE".
     */
    public static final String LPQ_DEFAULT_NAME = "JEUS_LPQ";

    public static final String TRY_FORWARDING_BEFORE_ENQUEUE = PROPERTY_PREFIX + "try-forwarding-before-enqueue";
    public static final boolean DEFAULT_TRY_FORWARDING_BEFORE_ENQUEUE = true;

    public static final String TIME_TO_LIVE = PROPERTY_PREFIX + "time-to-live";
    /**
     * The comment's 12 hours shows the unit is milliseconds: 12 × 3,600,000 = 43,200,000.
     */
    public static final long DEFAULT_TIME_TO_LIVE = 43200000;    // 12 hours

    public static final String MAX_MESSAGE_COUNT = PROPERTY_PREFIX + "max-message-count";
    /**
     * 100 × 8192 = 819,200 messages.
     */
    public static final int DEFAULT_MAX_MESSAGE_COUNT = 100 * 8192;

    public static final String CLOSING_AGENT_CHECK_INTERVAL = PROPERTY_PREFIX + "closing-agent-check-interval";
    public static final long DEFAULT_CLOSING_AGENT_CHECK_INTERVAL = 10000;

    public static final String RETRY_LIMIT = PROPERTY_PREFIX + "retry-limit";
    public static final int DEFAULT_RETRY_LIMIT = -1;

    public static final String RETRY_INTERVAL = PROPERTY_PREFIX + "retry-interval";
    public static final long DEFAULT_RETRY_INTERVAL = 1000;

    public static final String RETRY_INTERVAL_INCREMENT = PROPERTY_PREFIX + "retry-interval-increment";
    public static final long DEFAULT_RETRY_INTERVAL_INCREMENT = 0;

    public static final String RECONNECT_TRY_LIMIT = PROPERTY_PREFIX + "reconnect-retry-limit";
    /**
     * Integer.MAX_VALUE, the largest value an int setting can hold.
     */
    public static final int DEFAULT_RECONNECT_TRY_LIMIT = Integer.MAX_VALUE;

    public static final String RECONNECT_TRY_INTERVAL = PROPERTY_PREFIX + "reconnect-retry-interval";
    public static final long DEFAULT_RECONNECT_TRY_INTERVAL = 5000;

    public static final String STORE_MODE = PROPERTY_PREFIX + "store.store-mode";
    public static final int DEFAULT_STORE_MODE = 1;

    public static final String CLEAN_STORE_ON_START = PROPERTY_PREFIX + "store.clean-store-on-start";
    public static final boolean DEFAULT_CLEAN_STORE_ON_START = false;

    public static final String STORE_BASE_DIR = PROPERTY_PREFIX + "store.journal.store-base-dir";
    public static final String DEFAULT_STORE_BASE_DIR = LPQ_DEFAULT_NAME + "_STORE";

    public static final String INITIAL_LOG_FILE_COUNT = PROPERTY_PREFIX + "store.journal.initial-log-file-count";
    public static final int DEFAULT_INITIAL_LOG_FILE_COUNT = 2;

    public static final String MAX_LOG_FILE_COUNT = PROPERTY_PREFIX + "store.journal.max-log-file-count";
    public static final int DEFAULT_MAX_LOG_FILE_COUNT = 10;

    public static final String LOG_FILE_SIZE = PROPERTY_PREFIX + "store.journal.log-file-size";
    /**
     * Kept as text with its size suffix; this class does not turn it into a number.
     */
    public static final String DEFAULT_LOG_FILE_SIZE = "64M";

    public static final String CHECK_ALIVE_INTERVAL = PROPERTY_PREFIX + "check-alive-interval";
    public static final long DEFAULT_CHECK_ALIVE_INTERVAL = 60 * 1000;    // 1 MINUTE

    /**
     * Private and without a setter, so other classes can only read this value through
     * getKeepAliveTime.
     */
    private static final String KEEP_ALIVE_TIME =  PROPERTY_PREFIX + "keep-alive-time";
    private static final long DEFAULT_KEEP_ALIVE_TIME =  100;

    public LPQConfig() {
        // Only the JVM system properties are loaded here; nothing else seeds this instance.
        load(System.getProperties());
    }

    public LPQConfig(Properties props) {
        // The system properties are loaded before props, so whatever load does with a key that is
        // already set applies to the values in props.
        load(System.getProperties());
        load(props);
    }

    protected boolean accept(String key) {
        // Leading and trailing spaces are trimmed before the check, so " jeus.lpq.name" is
        // accepted. "jeus.lpqx" is rejected because the prefix includes the trailing dot.
        return key != null && key.trim().startsWith(PROPERTY_PREFIX);
    }

    public void setName(String name) {
        // A null name is ignored, so any name already set stays in place.
        if(name != null)
            setProperty(NAME, name);
    }

    public String getName() {
        // The default is stored, not just returned, so after the first call containsKey(NAME) is
        // true and later reads find JEUS_LPQ in the properties.
        if(!containsKey(NAME))
            setProperty(NAME, LPQ_DEFAULT_NAME);
        return getProperty(NAME);
    }

    public void setTryForwardBeforeEnqueue(boolean tryForwardBeforeEnqueue) {
        setBooleanProperty(TRY_FORWARDING_BEFORE_ENQUEUE, tryForwardBeforeEnqueue);
    }

    public boolean getTryForwardBeforeEnqueue() {
        return getBooleanProperty(TRY_FORWARDING_BEFORE_ENQUEUE, DEFAULT_TRY_FORWARDING_BEFORE_ENQUEUE);
    }

    public void setMessageTimeToLive(long timeToLive) {
        setLongProperty(TIME_TO_LIVE, timeToLive);
    }

    public long getMessageTimeToLive() {
        return getLongProperty(TIME_TO_LIVE, DEFAULT_TIME_TO_LIVE);
    }

    public void setMaxMessageCount(int maxMessageCount) {
        setIntProperty(MAX_MESSAGE_COUNT, maxMessageCount);
    }

    public int getMaxMessageCount() {
        return getIntProperty(MAX_MESSAGE_COUNT, DEFAULT_MAX_MESSAGE_COUNT);
    }

    /**
     * The int argument is widened to long. Through this method the interval can't go above
     * Integer.MAX_VALUE milliseconds, even though the getter returns a long.
     */
    public void setClosingAgentCheckInterval(int closingAgentCheckInterval) {
        setLongProperty(CLOSING_AGENT_CHECK_INTERVAL, closingAgentCheckInterval);
    }

    public long getClosingAgentCheckInterval() {
        return getLongProperty(CLOSING_AGENT_CHECK_INTERVAL, DEFAULT_CLOSING_AGENT_CHECK_INTERVAL);
    }

    public void setRetryLimit(int retryLimit) {
        setIntProperty(RETRY_LIMIT, retryLimit);
    }

    public int getRetryLimit() {
        return getIntProperty(RETRY_LIMIT, DEFAULT_RETRY_LIMIT);
    }

    public void setRetryInterval(long retryInterval) {
        setLongProperty(RETRY_INTERVAL, retryInterval);
    }

    public long getRetryInterval() {
        return getLongProperty(RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
    }

    public void setRetryIntervalIncrement(long retryIntervalIncrement) {
        setLongProperty(RETRY_INTERVAL_INCREMENT, retryIntervalIncrement);
    }

    public long getRetryIntervalIncrement() {
        return getLongProperty(RETRY_INTERVAL_INCREMENT, DEFAULT_RETRY_INTERVAL_INCREMENT);
    }

    public void setReconnectTryLimit(int reconnectTryLimit) {
        setIntProperty(RECONNECT_TRY_LIMIT, reconnectTryLimit);
    }

    public int getReconnectTryLimit() {
        return getIntProperty(RECONNECT_TRY_LIMIT, DEFAULT_RECONNECT_TRY_LIMIT);
    }

    public void setReconnectTryInterval(long reconnectTryInterval) {
        setLongProperty(RECONNECT_TRY_INTERVAL, reconnectTryInterval);
    }

    public long getReconnectTryInterval() {
        return getLongProperty(RECONNECT_TRY_INTERVAL, DEFAULT_RECONNECT_TRY_INTERVAL);
    }

    public void setStoreMode(int storeMode) {
        setIntProperty(STORE_MODE, storeMode);
    }

    public int getStoreMode() {
        return getIntProperty(STORE_MODE, DEFAULT_STORE_MODE);
    }

    public void setCleanStoreOnStart(boolean cleanStoreOnStart) {
        setBooleanProperty(CLEAN_STORE_ON_START, cleanStoreOnStart);
    }

    public boolean getCleanStoreOnStart() {
        return getBooleanProperty(CLEAN_STORE_ON_START, DEFAULT_CLEAN_STORE_ON_START);
    }

    public void setStoreBaseDir(String storeBaseDir) {
        // As with setName, null is ignored here. setLogFileSize has no such check and passes its
        // argument straight to setProperty.
        if(storeBaseDir != null)
            setProperty(STORE_BASE_DIR, storeBaseDir);
    }

    public String getStoreBaseDir() {
        return getProperty(STORE_BASE_DIR, DEFAULT_STORE_BASE_DIR);
    }

    public void setInitialLogFileCount(int initialLogFileCount) {
        setIntProperty(INITIAL_LOG_FILE_COUNT, initialLogFileCount);
    }

    public int getInitialLogFileCount() {
        return getIntProperty(INITIAL_LOG_FILE_COUNT, DEFAULT_INITIAL_LOG_FILE_COUNT);
    }

    public void setMaxLogFileCount(int maxLogFileCount) {
        setIntProperty(MAX_LOG_FILE_COUNT, maxLogFileCount);
    }

    public int getMaxLogFileCount() {
        return getIntProperty(MAX_LOG_FILE_COUNT, DEFAULT_MAX_LOG_FILE_COUNT);
    }

    public void setLogFileSize( String logFileSize) {
        setProperty(LOG_FILE_SIZE, logFileSize);
    }

    public String getLogFileSize() {
        return getProperty(LOG_FILE_SIZE, DEFAULT_LOG_FILE_SIZE);
    }

    /**
     * No setter exists for this key, so it can only be changed by loading a property with this
     * name.
     */
    public long getCheckAliveInterval() {
        return getLongProperty(CHECK_ALIVE_INTERVAL, DEFAULT_CHECK_ALIVE_INTERVAL);
    }

    public long getKeepAliveTime() {
        return getLongProperty(KEEP_ALIVE_TIME, DEFAULT_KEEP_ALIVE_TIME);
    }
}
