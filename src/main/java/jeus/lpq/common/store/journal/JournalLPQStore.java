/*
 * Persists each message as a journal record made of a 4-byte magic number, the 4-byte ID, the
 * 8-byte expiry time and the serialized content. Initialization opens a connection to the shared
 * journal, and recovery callbacks either rebuild messages into the recovered map or mark
 * unreadable records in invalidRecord. start then passes the recovered messages to the agent and
 * deletes the invalid records in one batch. insert and delete work only in the STARTING or STARTED
 * states, and a delete refused by that check is put off until the next start. getContent rereads a
 * record and skips its 16-byte header.
 */
package jeus.lpq.common.store.journal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jeus.lpq.common.LPQAgent;
import jeus.lpq.common.LPQException;
import jeus.lpq.common.message.LPQMessage;
import jeus.lpq.common.store.AbstractLPQStore;
import jeus.lpq.common.store.StoreReference;
import jeus.lpq.common.util.LPQExceptionFactory;
import jeus.lpq.common.util.LifeCycle;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.lpq.common.util.log.JeusMessage_LPQ_Exception;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;
import jeus.util.MemoryBufferInputStream;
import jeus.util.logging.JeusLogger;

public class JournalLPQStore<T> extends AbstractLPQStore<T> implements StoreRecoveryListener {
    private JeusLogger logger = JeusLogger.getLogger(JournalLPQStore.class);
    private StoreConnection storeConnection;
    /**
     * Written once and read only through duplicates, so every record starts from the same unmoved
     * four bytes.
     */
    private final ByteBuffer magicNumberBuffer;

    /**
     * Keyed by message ID, so two records with the same ID leave only the one recovered last.
     */
    private final Map<Integer, LPQMessage<T>> recovered = new HashMap<Integer, LPQMessage<T>>();
    /**
     * RIDs of records to delete at the next start: unreadable ones, all records when the store is
     * cleaned on start, and deletes refused by the state check.
     */
    private final Set<StoreRid> invalidRecord = new HashSet<StoreRid>();

    public JournalLPQStore(LPQAgent<T> agent) {
        super(agent);
        magicNumberBuffer = ByteBuffer.allocate(4);
        // flip sets position 0 and limit 4, so each duplicate exposes exactly the magic int.
        magicNumberBuffer.putInt(LPQMessage.MAGIC_NUMBER).flip();

        if(logger.isLoggable(JeusMessage_LPQ._2001_LEVEL)) {
            logger.log(JeusMessage_LPQ._2001_LEVEL, JeusMessage_LPQ._2001, this, agent);
        }
    }

    protected void internalInitialize() throws Throwable {
        // The manager registers this store as the recovery listener only when it creates the
        // journal for this config.
        storeConnection = JournalLPQStoreManager.getStoreConnection(config, this);
    }

    protected void internalStart() throws Throwable {
        if(logger.isLoggable(JeusMessage_LPQ._2003_LEVEL)) {
            logger.log(JeusMessage_LPQ._2003_LEVEL, JeusMessage_LPQ._2003, this);
        }

        if(!recovered.isEmpty()) {
            agent.recoverMessages(recovered);
        }

        if(!invalidRecord.isEmpty()) {
            // The batch delete runs before the set is cleared, so a failing delete leaves the RIDs
            // in place.
            storeConnection.batchDelete(invalidRecord.toArray(new StoreRid[invalidRecord.size()]));
            invalidRecord.clear();
        }
    }

    protected void internalShutdown() throws Throwable {
        if(logger.isLoggable(JeusMessage_LPQ._2004_LEVEL)) {
            logger.log(JeusMessage_LPQ._2004_LEVEL, JeusMessage_LPQ._2004, this);
        }
        storeConnection.close();
        // The manager closes the shared journal only after its last connection is gone.
        JournalLPQStoreManager.shutdownStore(config);
    }

    public void recovered(StoreRid rid, ByteBuffer buffer) {
        // With clean-on-start, every record is marked for deletion and none is recovered.
        if(config.getCleanStoreOnStart()) {
            invalidRecord.add(rid);
            return;
        }

        try {
            // The whole record size, e.g. a 116-byte record gives a content length of 100 below.
            int length = buffer.limit();
            if(logger.isLoggable(JeusMessage_LPQ._2005_LEVEL)) {
                logger.log(JeusMessage_LPQ._2005_LEVEL, JeusMessage_LPQ._2005, rid);
            }

            MemoryBufferInputStream in = new MemoryBufferInputStream(buffer);

            int magic = in.readInt();
            // A mismatch throws into the catch below, so the record is marked invalid.
            if(magic != LPQMessage.MAGIC_NUMBER)
                throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._2001, magic, rid);

            int messageID = in.readInt();
            long expirationTime = in.readLong();
            T t = serializer.deserialize(in);

            LPQMessage<T> message = new LPQMessage<T>(messageID, expirationTime, new StoreReference<T>(this, rid), t);
            // 헤더(magic 4 + id 4 + expirationTime 8)를 뺀 길이
            message.setMessageLength(length - 16);
            recovered.put(message.getID(), message);
        } catch(Exception e) {
            if(logger.isLoggable(JeusMessage_LPQ._2006_LEVEL)) {
                logger.log(JeusMessage_LPQ._2006_LEVEL, JeusMessage_LPQ._2006, rid, e);
            }
            invalidRecord.add(rid);
        }
    }

    /**
     * The content part is whatever the serializer writes; with DefaultLPQSerializer it begins with
     * its own 4-byte length.
     */
    private ByteBuffer[] createStoreData(LPQMessage<T> msg) throws IOException {
        // Each record gets a header of its own, and a view of the shared magic number, since the
        // store writes them after this returns and a write moves their positions.
        ByteBuffer headerBuffer = ByteBuffer.allocate(12);
        headerBuffer.putInt(msg.getID());
        headerBuffer.putLong(msg.getExpirationTime());

        int length = msg.getMessageLength();
        // The buffer starts from the last known message length, or 256 when that length is
        // unknown (-1), and grows as the content is written.
        ByteArrayOutputStream content = new ByteArrayOutputStream(length > 0? length: 256);

        DataOutputStream out = new DataOutputStream(content);
        serializer.serialize(msg.getMessageContent(), out);

        // flip sets the limit to the 12 bytes written and the position to 0, so the store writes
        // the ID and expiry time.
        headerBuffer.flip();
        return new ByteBuffer[] { magicNumberBuffer.duplicate(), headerBuffer, ByteBuffer.wrap(content.toByteArray()) };
    }

    /*
     * 메시지를 스토어에 저장한다.
     * STARTING, STARTED 상태에서만 가능하다.
     */
    protected boolean insert(LPQMessage<T> msg, boolean sync) {
        try {
            // Outside STARTING or STARTED this throws, and the catch below reports the insert as
            // failed.
            checkState(new LifeCycle.State[] { LifeCycle.State.STARTING, LifeCycle.State.STARTED });
            if(logger.isLoggable(JeusMessage_LPQ._2007_LEVEL)) {
                logger.log(JeusMessage_LPQ._2007_LEVEL, JeusMessage_LPQ._2007, msg);
            }

            ByteBuffer[] data = createStoreData(msg);
            StoreRid rid = storeConnection.insert(sync, true, data);
            // The reference is set only after a successful write, so a failed insert leaves getRid
            // returning null.
            msg.setStoreReference(new StoreReference<T>(this, rid));
        } catch(Exception e) {
            if(logger.isLoggable(JeusMessage_LPQ._2008_LEVEL)) {
                logger.log(JeusMessage_LPQ._2008_LEVEL, JeusMessage_LPQ._2008, msg, e);
            }

            // The message is invalidated with the cause only when the agent's bypassMessage
            // returns true; either way the insert returns false.
            if(agent.bypassMessage(msg)) {
                agent.invalidateMessage(msg, e);
            }

            return false;
        }
        return true;
    }

    protected boolean delete(LPQMessage<T> msg, boolean sync) {
        try {
            checkState(new LifeCycle.State[] { LifeCycle.State.STARTING, LifeCycle.State.STARTED });
            // The public calls always pass true and delete one RID at once; batchDelete with a
            // one-element array serves the other case.
            if(sync) {
                storeConnection.delete(msg.getRid());
            } else {
                storeConnection.batchDelete(new StoreRid[] { msg.getRid() });
            }

            if(logger.isLoggable(JeusMessage_LPQ._2009_LEVEL)) {
                logger.log(JeusMessage_LPQ._2009_LEVEL, JeusMessage_LPQ._2009, msg);
            }
        } catch(StoreException e) {
            if(logger.isLoggable(JeusMessage_LPQ._2010_LEVEL)) {
                logger.log(JeusMessage_LPQ._2010_LEVEL, JeusMessage_LPQ._2010, msg, e);
            }

            return false;
        } catch(LPQException e) {
            if(logger.isLoggable(JeusMessage_LPQ._2010_LEVEL)) {
                logger.log(JeusMessage_LPQ._2010_LEVEL, JeusMessage_LPQ._2010, msg, e);
            }

            /*
             * 지금 지울 수 없는 상태이면 기록해 두고, 다음 시작 시 지운다.
             */
            invalidRecord.add(msg.getRid());
            return false;
        }
        return true;
    }

    public T getContent(StoreRid rid) {
        try {
            ByteBuffer buffer = storeConnection.read(rid);

            // Skips the magic number, ID and expiry time, 16 bytes, to reach the content.
            buffer.getInt();
            buffer.getInt();
            buffer.getLong();

            return serializer.deserialize(new MemoryBufferInputStream(buffer));
        } catch(Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public String toString() {
        return "Journal-LPQ-Store[name=" + config.getName() + "]";
    }
}
