/*
 * Keeps message content in a HashMap keyed by message ID. insert records the content and gives the
 * message an in-memory RID that wraps that ID, so getContent can find the content again after the
 * message has softened its own copy. delete drops the entry. Both start and shutdown empty the
 * map, so nothing in it survives a restart.
 */
package jeus.lpq.common.store.inmemory;

import java.util.HashMap;
import java.util.Map;

import jeus.lpq.common.LPQAgent;
import jeus.lpq.common.message.LPQMessage;
import jeus.lpq.common.store.AbstractLPQStore;
import jeus.lpq.common.store.StoreReference;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

public class InMemoryLPQStore<T> extends AbstractLPQStore<T> {
    private JeusLogger logger = JeusLogger.getLogger(InMemoryLPQStore.class);

    Map<Integer, T> messages;

    public InMemoryLPQStore(LPQAgent<T> agent) {
        super(agent);

        messages = new HashMap<Integer, T>();
        if(logger.isLoggable(JeusMessage_LPQ._2001_LEVEL)) {
            logger.log(JeusMessage_LPQ._2001_LEVEL, JeusMessage_LPQ._2001, this, agent);
        }
    }

    protected boolean insert(LPQMessage<T> msg, boolean sync) {
        if(logger.isLoggable(JeusMessage_LPQ._2007_LEVEL)) {
            logger.log(JeusMessage_LPQ._2007_LEVEL, JeusMessage_LPQ._2007, msg);
        }

        // The content is read before the store reference is set, so it comes from the message's
        // own strong copy; a duplicate ID replaces the earlier content.
        messages.put(msg.getID(), msg.getMessageContent());
        msg.setStoreReference(new StoreReference<T>(this, new InMemoryStoreRid(msg.getID())));
        return true;
    }

    protected boolean delete(LPQMessage<T> msg, boolean sync) {
        T old = messages.remove(msg.getID());
        if(logger.isLoggable(JeusMessage_LPQ._2009_LEVEL)) {
            logger.log(JeusMessage_LPQ._2009_LEVEL, JeusMessage_LPQ._2009, msg);
        }
        // False when no entry existed for the ID, or when the stored content was null.
        return old != null;
    }

    public T getContent(StoreRid rid) {
        // Only RIDs made by this store are accepted; any other RID type raises
        // IllegalArgumentException.
        if(rid instanceof InMemoryStoreRid) {
            return messages.get(((InMemoryStoreRid)rid).getID());
        }
        throw new IllegalArgumentException("Invalid Type of StoreRid:" + rid.getClass().getName());
    }

    protected void internalInitialize() throws Throwable {
        if(logger.isLoggable(JeusMessage_LPQ._2002_LEVEL)) {
            logger.log(JeusMessage_LPQ._2002_LEVEL, JeusMessage_LPQ._2002, this);
        }
    }

    protected void internalStart() throws Throwable {
        if(logger.isLoggable(JeusMessage_LPQ._2003_LEVEL)) {
            logger.log(JeusMessage_LPQ._2003_LEVEL, JeusMessage_LPQ._2003, this);
        }
        // Any content inserted before start is dropped here.
        messages.clear();
    }

    protected void internalShutdown() throws Throwable {
        if(logger.isLoggable(JeusMessage_LPQ._2004_LEVEL)) {
            logger.log(JeusMessage_LPQ._2004_LEVEL, JeusMessage_LPQ._2004, this);
        }
        messages.clear();
    }
}
