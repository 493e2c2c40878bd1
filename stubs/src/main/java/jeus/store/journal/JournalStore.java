/*
 * Stand-in for the platform's journal store: records in log files in one directory.
 *
 * A record is a status byte (live or deleted), a 4-byte length and the data. Inserts append to the
 * current log file; a delete marks the record in place. A log file whose records are all deleted
 * is removed, and a new empty one takes its place while there are fewer than the initial count.
 * On start, every live record of the files found is handed to the recovery listeners.
 */
package jeus.store.journal;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;

public class JournalStore {
    private static final byte LIVE = 1;
    private static final byte DELETED = 2;
    private static final int HEADER = 5;

    private final File dir;
    private final int initialLogFileCount;
    private final int maxLogFileCount;
    private final long logFileSize;

    private final TreeMap<Integer, LogFile> files = new TreeMap<Integer, LogFile>();
    private final List<StoreRecoveryListener> listeners = new ArrayList<StoreRecoveryListener>();
    private int connectionCount = 0;
    private int nextSeq = 0;
    private LogFile current;

    JournalStore(JournalStoreConfig config) {
        dir = new File(config.baseDir);
        initialLogFileCount = config.initialLogFileCount;
        maxLogFileCount = config.maxLogFileCount;
        logFileSize = config.logFileSize;
    }

    private static class LogFile {
        final int seq;
        final File file;
        final FileChannel channel;
        long size;
        final Set<Long> live = new HashSet<Long>();

        LogFile(int seq, File file) throws IOException {
            this.seq = seq;
            this.file = file;
            this.channel = new RandomAccessFile(file, "rw").getChannel();
            this.size = channel.size();
        }
    }

    private static class JournalRid implements StoreRid {
        final int seq;
        final long offset;

        JournalRid(int seq, long offset) {
            this.seq = seq;
            this.offset = offset;
        }
    }

    public synchronized StoreConnection createConnection(String name) {
        connectionCount++;
        return new Connection();
    }

    public synchronized int getTotalConnectionCount() {
        return connectionCount;
    }

    /**
     * Opens the log files of the directory and hands every live record to the recovery listeners.
     */
    public synchronized void start() throws StoreException {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            TreeMap<Integer, File> found = new TreeMap<Integer, File>();
            for (String name : dir.list()) {
                if (name.matches("journal-\\d+\\.log")) {
                    found.put(Integer.valueOf(name.substring(8, name.length() - 4)), new File(dir, name));
                }
            }
            List<JournalRid> rids = new ArrayList<JournalRid>();
            List<ByteBuffer> records = new ArrayList<ByteBuffer>();
            for (Integer seq : found.keySet()) {
                LogFile logFile = new LogFile(seq, found.get(seq));
                files.put(seq, logFile);
                nextSeq = seq + 1;
                long position = 0;
                while (position + HEADER <= logFile.size) {
                    ByteBuffer header = read(logFile, position, HEADER);
                    byte status = header.get();
                    int length = header.getInt();
                    if ((status != LIVE && status != DELETED) || length < 0 || position + HEADER + length > logFile.size) {
                        break;
                    }
                    if (status == LIVE) {
                        logFile.live.add(position);
                        rids.add(new JournalRid(seq, position));
                        records.add(read(logFile, position + HEADER, length));
                    }
                    position += HEADER + length;
                }
                // a torn record at the end is cut off
                logFile.channel.truncate(position);
                logFile.size = position;
            }
            for (LogFile logFile : new ArrayList<LogFile>(files.values())) {
                if (logFile.live.isEmpty()) {
                    remove(logFile);
                }
            }
            while (files.size() < Math.max(initialLogFileCount, 1)) {
                newLogFile();
            }
            current = files.lastEntry().getValue();
            for (int i = 0; i < rids.size(); i++) {
                for (StoreRecoveryListener listener : listeners) {
                    listener.recovered(rids.get(i), records.get(i).duplicate());
                }
            }
        } catch (IOException e) {
            throw new StoreException("Failed to start journal store in " + dir, e);
        }
    }

    public synchronized void close() throws StoreException {
        try {
            for (LogFile logFile : files.values()) {
                logFile.channel.close();
            }
            files.clear();
        } catch (IOException e) {
            throw new StoreException("Failed to close journal store in " + dir, e);
        }
    }

    private LogFile newLogFile() throws IOException {
        LogFile logFile = new LogFile(nextSeq, new File(dir, "journal-" + nextSeq + ".log"));
        files.put(nextSeq++, logFile);
        return logFile;
    }

    /**
     * Removes a log file whose records are all deleted, keeping the initial count of files.
     */
    private void remove(LogFile logFile) throws IOException {
        logFile.channel.close();
        files.remove(logFile.seq);
        if (!logFile.file.delete()) {
            throw new IOException("Cannot delete " + logFile.file);
        }
        if (files.size() < initialLogFileCount) {
            newLogFile();
        }
    }

    private static ByteBuffer read(LogFile logFile, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (logFile.channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        buffer.flip();
        return buffer;
    }

    synchronized StoreRid insert(boolean sync, ByteBuffer[] data) throws StoreException {
        ByteBuffer[] record = new ByteBuffer[data.length + 1];
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            // written as they are: the write moves the caller's buffers to their limits
            record[i + 1] = data[i];
            length += data[i].remaining();
        }
        if (HEADER + (long) length > logFileSize) {
            throw new StoreException("A record of " + length + " bytes is larger than the log file size " + logFileSize);
        }
        try {
            if (current.size + HEADER + length > logFileSize) {
                nextLogFile();
            }
            record[0] = ByteBuffer.allocate(HEADER);
            record[0].put(LIVE).putInt(length).flip();
            long position = current.size;
            current.channel.position(position);
            for (long written = 0; written < HEADER + length; ) {
                written += current.channel.write(record);
            }
            if (sync) {
                current.channel.force(false);
            }
            current.size += HEADER + length;
            current.live.add(position);
            return new JournalRid(current.seq, position);
        } catch (IOException e) {
            throw new StoreException("Failed to write to journal store in " + dir, e);
        }
    }

    /**
     * Moves on to an empty log file, or a new one while there are fewer than the maximum.
     */
    private void nextLogFile() throws IOException, StoreException {
        LogFile full = current;
        current = null;
        for (LogFile logFile : files.values()) {
            if (logFile != full && logFile.size == 0) {
                current = logFile;
                break;
            }
        }
        if (current == null) {
            if (files.size() >= maxLogFileCount) {
                current = full;
                throw new StoreException("All " + maxLogFileCount + " log files of the journal store in " + dir + " are full");
            }
            current = newLogFile();
        }
        if (full.live.isEmpty()) {
            remove(full);
        }
    }

    synchronized void delete(StoreRid rid, boolean sync) throws StoreException {
        JournalRid journalRid = (JournalRid) rid;
        LogFile logFile = files.get(journalRid.seq);
        if (logFile == null || !logFile.live.remove(journalRid.offset)) {
            return;
        }
        try {
            logFile.channel.write(ByteBuffer.wrap(new byte[] { DELETED }), journalRid.offset);
            if (sync) {
                logFile.channel.force(false);
            }
            if (logFile.live.isEmpty() && logFile != current) {
                remove(logFile);
            }
        } catch (IOException e) {
            throw new StoreException("Failed to delete from journal store in " + dir, e);
        }
    }

    synchronized ByteBuffer read(StoreRid rid) throws StoreException {
        JournalRid journalRid = (JournalRid) rid;
        LogFile logFile = files.get(journalRid.seq);
        if (logFile == null || !logFile.live.contains(journalRid.offset)) {
            throw new StoreException("No record at " + journalRid.seq + ":" + journalRid.offset + " in " + dir);
        }
        try {
            int length = read(logFile, journalRid.offset + 1, 4).getInt();
            return read(logFile, journalRid.offset + HEADER, length);
        } catch (IOException e) {
            throw new StoreException("Failed to read from journal store in " + dir, e);
        }
    }

    private class Connection implements StoreConnection {
        private boolean closed = false;

        public void registerRecoveryListener(StoreRecoveryListener listener) {
            synchronized (JournalStore.this) {
                listeners.add(listener);
            }
        }

        public StoreRid insert(boolean sync, boolean flag, ByteBuffer[] data) throws StoreException {
            return JournalStore.this.insert(sync, data);
        }

        public void delete(StoreRid rid) throws StoreException {
            JournalStore.this.delete(rid, true);
        }

        public void batchDelete(StoreRid[] rids) throws StoreException {
            for (StoreRid rid : rids) {
                JournalStore.this.delete(rid, false);
            }
        }

        public ByteBuffer read(StoreRid rid) throws StoreException {
            return JournalStore.this.read(rid);
        }

        public void close() {
            synchronized (JournalStore.this) {
                if (!closed) {
                    closed = true;
                    connectionCount--;
                }
            }
        }
    }
}
