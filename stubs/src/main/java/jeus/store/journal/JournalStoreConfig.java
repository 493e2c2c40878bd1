/*
 * Stand-in for the platform's journal store settings.
 */
package jeus.store.journal;

public class JournalStoreConfig {
    final String baseDir;
    int initialLogFileCount = 2;
    int maxLogFileCount = 10;
    long logFileSize = 64L << 20;

    public JournalStoreConfig(String baseDir) {
        this.baseDir = baseDir;
    }

    public void setInitialLogFileCount(int initialLogFileCount) {
        this.initialLogFileCount = initialLogFileCount;
    }

    public void setMaxLogFileCount(int maxLogFileCount) {
        this.maxLogFileCount = maxLogFileCount;
    }

    /**
     * A byte count, or one with the suffix K, M or G, such as "64M".
     */
    public void setLogFileSize(String logFileSize) {
        String size = logFileSize.trim().toUpperCase();
        int shift = size.endsWith("K") ? 10 : size.endsWith("M") ? 20 : size.endsWith("G") ? 30 : 0;
        if (shift > 0) {
            size = size.substring(0, size.length() - 1);
        }
        this.logFileSize = Long.parseLong(size.trim()) << shift;
    }
}
