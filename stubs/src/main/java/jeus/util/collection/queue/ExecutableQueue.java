/*
 * Stand-in for the platform's executable queue: a queue of messages that, run in a pool thread,
 * hands them one at a time and lowest id first to its processor.
 */
package jeus.util.collection.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExecutableQueue<K extends Comparable<K>, M extends ProcessableMessage<K>> implements Runnable {
    private final QueueProcessor<M> processor;
    private final ConcurrentSkipListMap<K, M> messages = new ConcurrentSkipListMap<K, M>();
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private final Object executingLock = new Object();
    private volatile boolean suspended = false;
    private volatile boolean recovered;

    public ExecutableQueue(QueueProcessor<M> processor) {
        this.processor = processor;
    }

    /**
     * One run at a time: a second one returns at once. A message enqueued while the run was
     * ending is taken by another round.
     */
    public void run() {
        boolean drained;
        do {
            if (!executing.compareAndSet(false, true)) {
                return;
            }
            drained = false;
            try {
                if (processor.prepareExecution()) {
                    drained = processMessages();
                }
            } finally {
                executing.set(false);
            }
            processor.executionEnded();
        } while (drained && !isEmpty());
    }

    /**
     * Returns true when the queue was found empty, false when the run stopped before.
     */
    private boolean processMessages() {
        while (!isSuspended()) {
            Map.Entry<K, M> first = messages.firstEntry();
            if (first == null) {
                return true;
            }
            M message = first.getValue();
            if (!processor.preProcess(message)) {
                if (messages.get(message.getID()) == message) {
                    return false;
                }
                continue;
            }
            recovered = false;
            int result;
            try {
                result = processor.process(message) ? 0 : 1;
            } catch (Exception e) {
                processor.onException(message, e);
                result = 2;
            } catch (Throwable t) {
                processor.onFail(message, t);
                result = 3;
            }
            processor.postProcess(message, result);
            if (!recovered) {
                messages.remove(message.getID(), message);
            }
        }
        return false;
    }

    public boolean isExecuting() {
        return executing.get();
    }

    public Object getExecutingLock() {
        return executingLock;
    }

    public void setSuspend(boolean suspend) {
        synchronized (executingLock) {
            suspended = suspend;
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void enqueueMessage(M message) {
        messages.put(message.getID(), message);
    }

    public void enqueueMessages(Map<K, M> newMessages) {
        messages.putAll(newMessages);
    }

    /**
     * Puts a message back for another try, also the one being processed.
     */
    public void recoverMessage(M message) {
        messages.put(message.getID(), message);
        recovered = true;
    }

    public M removeMessage(K id) {
        return messages.remove(id);
    }

    public int getSize() {
        return messages.size();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }
}
