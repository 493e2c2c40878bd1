/*
 * Holds messages of type T for a dispatcher until the dispatcher accepts them, they expire or they
 * fail. Each message is kept in a store and in an ExecutableQueue: the store is a journal when
 * store mode is 1 and in memory otherwise, and the queue is built with this agent as its
 * processor. enqueue either forwards at once or stores and queues the message, then hands the
 * queue to the manager's executor. The processor callbacks check expiry and the connection,
 * forward the message, and then complete it, requeue it or fail it. Message events keep the store,
 * the listener and the failure policy in step. A reference count, changed by registerToManger and
 * unregisterFromManager, decides when the agent shuts down and leaves the manager, either directly
 * or through two scheduled tasks.
 */
package jeus.lpq.common;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.common.message.DefaultLPQSerializer;
import jeus.lpq.common.message.LPQMessage;
import jeus.lpq.common.message.LPQMessageEvent;
import jeus.lpq.common.policy.FailurePolicy;
import jeus.lpq.common.store.AbstractLPQStore;
import jeus.lpq.common.store.inmemory.InMemoryLPQStore;
import jeus.lpq.common.store.journal.JournalLPQStore;
import jeus.lpq.common.util.LPQExceptionFactory;
import jeus.lpq.common.util.LifeCycle;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.lpq.common.util.log.JeusMessage_LPQ_Exception;
import jeus.lpq.spi.LPQDispatchListener;
import jeus.lpq.spi.LPQDispatcher;
import jeus.lpq.spi.LPQSerializer;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.collection.queue.QueueProcessor;
import jeus.util.logging.JeusLogger;

public class LPQAgent<T> extends LifeCycle implements QueueProcessor<LPQMessage<T>> {

    private static final JeusLogger logger = JeusLogger.getLogger(LPQAgent.class);

    /**
     * Key under which LPQManager holds this agent; shutdownWithoutException removes the agent
     * under it, whether or not shutdown succeeds.
     */
    private final String managerKey;
    private LPQDispatcher<T> dispatcher;
    private LPQDispatchListener<T> listener;
    private LPQSerializer<T> serializer;
    private final FailurePolicy<T> failurePolicy;
    /**
     * Keyed by message ID, since removeMessage looks messages up by getID().
     */
    private final ExecutableQueue<Integer, LPQMessage<T>> messageQueue;
    private AbstractLPQStore<T> store;
    private final LPQConfig config;
    /**
     * Counts queued messages apart from messageQueue. enqueue compares it with the maximum and
     * tries direct forwarding only when it is zero. complete and removeMessage lower it.
     */
    private final AtomicInteger queueSize = new AtomicInteger(0);
    /**
     * Number of live registrations. At zero or below, shutdownIfEmpty ends the agent.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Set only by the thread that is running a reconnect in checkConnection, so other threads
     * return at once instead of reconnecting too.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);

    /**
     * Both tasks extend UniqueScheduleTask, so repeated schedule calls leave at most one pending
     * run of each.
     */
    private final ScheduledShutdownAgentWork shutdownWork = new ScheduledShutdownAgentWork();
    private final ScheduledUnregisterAgentWork unregisterAgentWork = new ScheduledUnregisterAgentWork();

    public LPQAgent(String managerKey, LPQConfig config, LPQDispatcher<T> dispatcher) {
        this.managerKey = managerKey;
        this.config = config;
        this.dispatcher = dispatcher;
        // failed messages are always discarded
        this.failurePolicy = createFailurePolicy(FailurePolicy.DISCARD);
        this.messageQueue = new ExecutableQueue<Integer, LPQMessage<T>>(this);
    }

    @Override
    public void initialize() throws Throwable {
        super.initialize();
        // Starting right after initialization means a single call from registerToManger leaves the
        // agent started.
        start();
    }

    @Override
    protected void internalInitialize() throws Throwable {
        if (dispatcher == null) {
            throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1001, this);
        }
        // The serializer must be settled before the store is created, because store.initialize
        // receives it. A serializer set earlier by setSerializer or registerToManger takes
        // precedence over the default.
        if (serializer == null) {
            serializer = new DefaultLPQSerializer<T>();
        }
        // Store mode 1 selects the journal store; every other value, including 0 and negatives,
        // falls to the in-memory store.
        switch (config.getStoreMode()) {
            case 1:
                store = new JournalLPQStore<T>(this);
                break;

            default:
                store = new InMemoryLPQStore<T>(this);
                break;
        }
        store.initialize(serializer);
    }

    @Override
    protected void internalStart() throws Throwable {
        store.start();
        // Messages already in the queue, for example from recoverMessages, are processed now. An
        // empty queue waits for the first enqueue to start it.
        if (!messageQueue.isEmpty()) {
            LPQManager.getInstance().getExecutor().execute(messageQueue);
        }
    }

    @Override
    protected void internalShutdown() throws Throwable {
        store.shutdown();
    }

    /**
     * DISCARD maps to Discard and DUMP to Dump. Any other type yields no policy.
     */
    private FailurePolicy<T> createFailurePolicy(int type) {
        switch (type) {
            case FailurePolicy.DISCARD:
                return new Discard();
            case FailurePolicy.DUMP:
                return new Dump();
            default:
                return null;
        }
    }

    /**
     * Adds recovered messages without starting a run, and raises queueSize by the map's size.
     * internalStart runs the queue later if it holds messages.
     */
    public void recoverMessages(Map<Integer, LPQMessage<T>> messages) {
        messageQueue.enqueueMessages(messages);
        queueSize.addAndGet(messages.size());
    }

    public void enqueue(T t) throws LPQException {
        // Expiry is an absolute time. With a clock of 1,000,000 ms and a time to live of 60,000
        // ms, the message expires at 1,060,000 ms.
        final LPQMessage<T> message = new LPQMessage<T>(t, System.currentTimeMillis() + config.getMessageTimeToLive());
        if (logger.isLoggable(JeusMessage_LPQ._1001_LEVEL)) {
            logger.log(JeusMessage_LPQ._1001_LEVEL, JeusMessage_LPQ._1001, message, this);
        }
        final int size = queueSize.get();
        // The check uses the count before this message is added: the queue is full at the maximum.
        if (size >= config.getMaxMessageCount()) {
            // With a maximum of 100, a size of 99 admits the message and a size of 100 rejects it.
            throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1006, t, size);
        }
        // Direct forwarding is tried only when nothing is queued, so a new message does not pass
        // messages already waiting. It also needs an unsuspended queue, a connected dispatcher and
        // the configuration flag.
        if (size <= 0 && !messageQueue.isSuspended() && dispatcher.isConnected() && config.getTryForwardBeforeEnqueue()) {
            //try to forward directly.
            try {
                if (logger.isLoggable(JeusMessage_LPQ._1030_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1030_LEVEL, JeusMessage_LPQ._1030, message);
                }
                // forward returns true or throws. A call that gets past it without an exception
                // therefore ends here, and a thrown exception falls through to storing.
                if (forward(message)) {
                    return;
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_LPQ._1015_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1015_LEVEL, JeusMessage_LPQ._1015, message, e);
                }
                if (logger.isLoggable(JeusMessage_LPQ._1031_LEVEL)) {
                    // if an exception occurs, store message in store
                    logger.log(JeusMessage_LPQ._1031_LEVEL, JeusMessage_LPQ._1031, message);
                }
            }
        }
        // The message is queued only after the store accepts it. A refused store throws, and the
        // message is then neither forwarded nor queued.
        if (store(message)) {
            enqueueInternal(message);
        } else {
            throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1003, t);
        }
    }

    /**
     * Submits the queue to the executor only when it is not already executing, so repeated
     * enqueues do not start a second run.
     */
    public void execute() {
        if (!messageQueue.isExecuting()) {
            if (logger.isLoggable(JeusMessage_LPQ._1024_LEVEL)) {
                logger.log(JeusMessage_LPQ._1024_LEVEL, JeusMessage_LPQ._1024);
            }
            LPQManager.getInstance().getExecutor().execute(messageQueue);
        }
    }

    /**
     * Based on queueSize, not on the queue's own size.
     */
    public boolean isRemaining() {
        return (queueSize.get() > 0);
    }

    public void setProcessCompleteListener(LPQDispatchListener<T> listener) {
        this.listener = listener;
    }

    private boolean store(LPQMessage<T> message) {
        if (store.store(message)) {
            // The STORED event changes only the message's own status; onMessageEvent takes no
            // store action for it.
            onMessageEvent(message, LPQMessageEvent.STORED);
            if (logger.isLoggable(JeusMessage_LPQ._1002_LEVEL)) {
                logger.log(JeusMessage_LPQ._1002_LEVEL, JeusMessage_LPQ._1002, message);
            }
            return true;
        }
        return false;
    }

    private void enqueueInternal(LPQMessage<T> message) {
        // The count rises once the message is in the queue, and execute comes last so that the run
        // finds the message.
        messageQueue.enqueueMessage(message);
        queueSize.incrementAndGet();
        if (logger.isLoggable(JeusMessage_LPQ._1003_LEVEL)) {
            logger.log(JeusMessage_LPQ._1003_LEVEL, JeusMessage_LPQ._1003, message);
        }
        execute();
    }

    /**
     * try to forward through the dispatcher. If this method is succeeded, return true,
     * or throw Exception.
     */
    private boolean forward(LPQMessage<T> message) throws Exception {
        try {
            if (dispatcher != null) {
                if (logger.isLoggable(JeusMessage_LPQ._1004_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1004_LEVEL, JeusMessage_LPQ._1004, message.getMessageDump());
                }
                // The dispatcher either accepts the content or throws. The catch logs the
                // exception and rethrows it unchanged.
                dispatcher.dispatch(message.getMessageContent());
                return true;
            } else {
                throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1004);
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_LPQ._1024_LEVEL)) {
                logger.log(JeusMessage_LPQ._1024_LEVEL, JeusMessage_LPQ._1024, e);
            }
            throw e;
        }
    }

    /**
     * message process succeeded.
     *
     * @param message message
     */
    private void complete(LPQMessage<T> message) {
        if (logger.isLoggable(JeusMessage_LPQ._1005_LEVEL)) {
            logger.log(JeusMessage_LPQ._1005_LEVEL, JeusMessage_LPQ._1005, message);
        }
        // The listener hears of success first. The COMPLETED event then finishes the store entry,
        // and only after that does queueSize drop.
        if (listener != null) {
            listener.onComplete(message.getMessageContent());
        }
        onMessageEvent(message, LPQMessageEvent.COMPLETED);
        queueSize.decrementAndGet();
    }

    /**
     * failed to forward; the message is put back into the queue.
     *
     * @param message message
     */
    private void failToForward(LPQMessage<T> message) {
        // The message goes back into the queue for another attempt and is marked STORED again.
        // queueSize stays the same because the message never left the count.
        messageQueue.recoverMessage(message);
        onMessageEvent(message, LPQMessageEvent.STORED);
    }

    public boolean remove(LPQMessage<T> message) {
        // The REMOVED event asks the store to remove the entry before the message leaves the
        // queue. This store call happens even if the queue no longer holds the message.
        onMessageEvent(message, LPQMessageEvent.REMOVED);
        return removeMessage(message);
    }

    private boolean removeMessage(LPQMessage<T> message) {
        LPQMessage<T> t = messageQueue.removeMessage(message.getID());
        if (t != null) {
            // The counter is clamped: if it falls below zero, it is reset to the queue's actual
            // size.
            if (queueSize.decrementAndGet() < 0) {
                queueSize.set(messageQueue.getSize());
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the message from the queue without any store event, then reports the exception to the
     * listener.
     */
    public void invalidateMessage(LPQMessage<T> message, Exception e) {
        if (logger.isLoggable(JeusMessage_LPQ._1021_LEVEL)) {
            logger.log(JeusMessage_LPQ._1021_LEVEL, JeusMessage_LPQ._1021, message);
        }
        removeMessage(message);
        if (listener != null) {
            listener.onException(message.getMessageContent(), e);
        }
    }

    public boolean bypassMessage(LPQMessage<T> message) {
        try {
            final boolean result = forward(message);
            if (message.getStatus() != LPQMessageEvent.STORED) {
                // this message has been already removed from queue while executing.
                return result;
            }
            // Completing lowers queueSize and finishes the store entry; a false result puts the
            // message back in the queue instead.
            if (result) {
                complete(message);
                return true;
            } else {
                failToForward(message);
                return false;
            }
        } catch (Exception e) {
            // An exception from forward leaves the message as it was, and the call only reports
            // false.
            if (logger.isLoggable(JeusMessage_LPQ._1021_LEVEL)) {
                logger.log(JeusMessage_LPQ._1021_LEVEL, JeusMessage_LPQ._1021, message);
            }
            return false;
        }
    }

    private boolean checkConnection() {
        if (dispatcher.isConnected()) {
            // Forwarding that a lost connection suspended goes on now that it is back. It takes
            // the agent's lock, as shutdownForcibly() does: a forcibly stopped agent stays suspended.
            if (messageQueue.isSuspended()) {
                synchronized (this) {
                    if (isRunning()) {
                        resumeForwarding();
                    }
                }
            }
            return true;
        } else {
            // Another thread is already reconnecting, so this one gives up at once rather than
            // waiting.
            if (reconnecting.get()) {
                if (logger.isLoggable(JeusMessage_LPQ._1027_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1027_LEVEL, JeusMessage_LPQ._1027, Thread.currentThread());
                }
                return false;
            }
            //suspend forwarding until the connection is back.
            suspendForwarding();
            if (logger.isLoggable(JeusMessage_LPQ._1006_LEVEL)) {
                logger.log(JeusMessage_LPQ._1006_LEVEL, JeusMessage_LPQ._1006, this);
            }
            // With no registrations left, a disconnected agent shuts down, or schedules the
            // shutdown, instead of reconnecting.
            if (shutdownIfEmpty()) {
                return false;
            }
            // Only the thread that wins this compare-and-set reconnects, and a losing thread
            // returns false below. The finally block clears the flag whatever the outcome.
            if (reconnecting.compareAndSet(false, true)) {
                try {
                    if (logger.isLoggable(JeusMessage_LPQ._1028_LEVEL)) {
                        logger.log(JeusMessage_LPQ._1028_LEVEL, JeusMessage_LPQ._1028, Thread.currentThread());
                    }
                    // An agent that is already shut down skips reconnecting and returns false once
                    // the flag is cleared.
                    if (!isShutdown()) {
                        // One immediate attempt comes first; the paced retry loop starts only if
                        // it fails.
                        if (reconnect()) {
                            resumeForwarding();
                            return true;
                        } else {
                            return tryToReconnect();
                        }
                    }
                } finally {
                    reconnecting.set(false);
                }
            }
            return false;
        }
    }

    private boolean tryToReconnect() {
        try {
            // With a limit of 3 and an interval of 1000 ms, this makes up to three more attempts,
            // each after a one-second sleep, so about three seconds beyond the first attempt. A
            // limit of zero or less skips the loop.
            for (int i = 0; i < config.getReconnectTryLimit(); i++) {
                // Checked before every sleep: a shut-down agent or one without registrations stops
                // retrying, and shutdownIfEmpty may begin the shutdown itself.
                if (isShutdown() || shutdownIfEmpty()) {
                    return false;
                }
                try {
                    long waitTime = config.getReconnectTryInterval();
                    if (logger.isLoggable(JeusMessage_LPQ._1008_LEVEL)) {
                        logger.log(JeusMessage_LPQ._1008_LEVEL, JeusMessage_LPQ._1008, i, waitTime);
                    }
                    // A zero or negative interval retries without pausing.
                    if (waitTime > 0) {
                        Thread.sleep(waitTime);
                    }
                } catch (InterruptedException e) {
                    // An interrupt, as when the executor stops, ends the reconnect loop.
                    Thread.currentThread().interrupt();
                    return false;
                }
                if (reconnect()) {
                    resumeForwarding();
                    return true;
                }
            }
            if (logger.isLoggable(JeusMessage_LPQ._1029_LEVEL)) {
                logger.log(JeusMessage_LPQ._1029_LEVEL, JeusMessage_LPQ._1029, Thread.currentThread(), config.getReconnectTryLimit());
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_LPQ._1023_LEVEL)) {
                logger.log(JeusMessage_LPQ._1023_LEVEL, JeusMessage_LPQ._1023, e);
            }
        }
        return false;
    }

    private boolean reconnect() {
        if (logger.isLoggable(JeusMessage_LPQ._1007_LEVEL)) {
            logger.log(JeusMessage_LPQ._1007_LEVEL, JeusMessage_LPQ._1007, dispatcher);
        }
        // The registration count is checked again right before each attempt, so an agent released
        // during retries stops here and starts shutting down.
        if (shutdownIfEmpty()) {
            return false;
        } else {
            try {
                // An exception from dispatcher.reconnect counts as a failed attempt.
                if (dispatcher.reconnect()) {
                    if (logger.isLoggable(JeusMessage_LPQ._1022_LEVEL)) {
                        logger.log(JeusMessage_LPQ._1022_LEVEL, JeusMessage_LPQ._1022);
                    }
                    return true;
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_LPQ._1023_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1023_LEVEL, JeusMessage_LPQ._1023, e);
                }
            }
        }
        return false;
    }

    private void onMessageEvent(LPQMessage<T> message, LPQMessageEvent event) {
        if (logger.isLoggable(JeusMessage_LPQ._1009_LEVEL)) {
            logger.log(JeusMessage_LPQ._1009_LEVEL, JeusMessage_LPQ._1009, event, message, this);
        }
        // The event is recorded on the message first and its side effect applied after. FORWARDED
        // and STORED only change the message's status.
        message.onMessageEvent(event);
        switch (event) {
            case FORWARDED:
                // do nothing
                break;
            case STORED:
                // do nothing
                break;
            case COMPLETED:
                store.complete(message);
                break;
            case REMOVED:
                store.remove(message);
                break;
            case FAILED:
                failurePolicy.onFail(message);
                break;
            // EXPIRED reports the failure to the listener and then re-enters as FAILED. The
            // failure policy, Discard as constructed, then removes the message from the queue and
            // the store.
            case EXPIRED:
                if (listener != null) {
                    listener.onFailure(message.getMessageContent(), LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1007, message));
                }
                // failed policy
                onMessageEvent(message, LPQMessageEvent.FAILED);
                break;
        }
    }

    /**
     * It will be called before process a message.
     *
     * @return true if the message may be processed
     */
    @Override
    public boolean preProcess(LPQMessage<T> message) {
        // The wait grows with each earlier attempt. With a forward count of 2, an increment of
        // 1000 ms and a base interval of 500 ms, it is 2 × 1000 + 500 = 2500 ms; a first attempt,
        // with count 0, does not wait.
        final int forwardCount = message.getForwardCount();
        if (forwardCount != 0) {
            long waitingTime = forwardCount * config.getRetryIntervalIncrement() + config.getRetryInterval();
            if (logger.isLoggable(JeusMessage_LPQ._1010_LEVEL)) {
                logger.log(JeusMessage_LPQ._1010_LEVEL, JeusMessage_LPQ._1010, waitingTime, message);
            }
            message.waitForAwhile(waitingTime);
        }
        if (logger.isLoggable(JeusMessage_LPQ._1011_LEVEL)) {
            logger.log(JeusMessage_LPQ._1011_LEVEL, JeusMessage_LPQ._1011, message);
        }
        //1. if expired, then does not execute.
        //2. if not connected, then does not retry.
        if (message.isExpired()) {
            onMessageEvent(message, LPQMessageEvent.EXPIRED);
            return false;
        } else {
            // This can block while the dispatcher is down, because checkConnection runs the
            // reconnect attempts on the calling thread.
            if (checkConnection()) {
                onMessageEvent(message, LPQMessageEvent.FORWARDED);
                return true;
            }
        }
        if (logger.isLoggable(JeusMessage_LPQ._1026_LEVEL)) {
            logger.log(JeusMessage_LPQ._1026_LEVEL, JeusMessage_LPQ._1026, this);
        }
        return false;
    }

    @Override
    public boolean process(LPQMessage<T> message) throws Exception {
        if (logger.isLoggable(JeusMessage_LPQ._1012_LEVEL)) {
            logger.log(JeusMessage_LPQ._1012_LEVEL, JeusMessage_LPQ._1012, message);
        }
        // Returns true when the dispatcher accepts the message; otherwise the call throws.
        return forward(message);
    }

    @Override
    public boolean postProcess(LPQMessage<T> message, int result) {
        if (logger.isLoggable(JeusMessage_LPQ._1013_LEVEL)) {
            logger.log(JeusMessage_LPQ._1013_LEVEL, JeusMessage_LPQ._1013, message, result);
        }
        // 0: done, 1 and 2: retry, anything else: failed
        switch (result) {
            case 0:
                complete(message);
                return true;
            case 1:
            case 2:
                // Either time expiry or the retry limit ends retries. With a retry limit of 3, a
                // forward count of 3 still retries and a count of 4 expires.
                if (message.isExpired() || isExpiredByForwardCount(message.getForwardCount())) {
                    onMessageEvent(message, LPQMessageEvent.EXPIRED);
                } else {
                    if (logger.isLoggable(JeusMessage_LPQ._1014_LEVEL)) {
                        logger.log(JeusMessage_LPQ._1014_LEVEL, JeusMessage_LPQ._1014, message);
                    }
                    failToForward(message);
                }
                return true;
            default:
                // Any other result fails the message, and the failure policy then handles it.
                onMessageEvent(message, LPQMessageEvent.FAILED);
                return false;
        }
    }

    private boolean isExpiredByForwardCount(int forwardCount) {
        int limit = config.getRetryLimit();
        // A limit of zero or less means retries are bounded only by the message's time to live.
        return (limit > 0 && forwardCount > limit);
    }

    @Override
    public void onException(LPQMessage<T> message, Exception e) {
        if (logger.isLoggable(JeusMessage_LPQ._1015_LEVEL)) {
            logger.log(JeusMessage_LPQ._1015_LEVEL, JeusMessage_LPQ._1015, message, e);
        }
        // Only logs and informs the listener; the message itself is left as it is.
        if (listener != null) {
            listener.onException(message.getMessageContent(), e);
        }
    }

    @Override
    public void onFail(LPQMessage<T> message, Throwable throwable) {
        if (logger.isLoggable(JeusMessage_LPQ._1016_LEVEL)) {
            logger.log(JeusMessage_LPQ._1016_LEVEL, JeusMessage_LPQ._1016, message, throwable);
        }
        // The throwable is wrapped in an LPQException for the listener; the message itself is not
        // touched here.
        if (listener != null) {
            listener.onFailure(message.getMessageContent(), LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1008, message, throwable));
        }
    }

    // if return value is false, Execute Task cannot execute this queue.
    public boolean prepareExecution() {
        // A shut-down agent never runs its queue. Otherwise the run needs a working connection,
        // which checkConnection may first restore.
        if (isShutdown()) {
            return false;
        } else {
            if (checkConnection()) {
                if (logger.isLoggable(JeusMessage_LPQ._1017_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1017_LEVEL, JeusMessage_LPQ._1017, this);
                }
                return true;
            }
        }
        if (logger.isLoggable(JeusMessage_LPQ._1026_LEVEL)) {
            logger.log(JeusMessage_LPQ._1026_LEVEL, JeusMessage_LPQ._1026, this);
        }
        return false;
    }

    public void executionEnded() {
        if (logger.isLoggable(JeusMessage_LPQ._1018_LEVEL)) {
            logger.log(JeusMessage_LPQ._1018_LEVEL, JeusMessage_LPQ._1018, this, messageQueue.getSize());
        }
        // Shuts the agent down only when no registrations are left, because shutdownIfEmpty checks
        // the reference count, not the queue.
        shutdownIfEmpty();
    }

    public void suspendForwarding() {
        // Suspend and resume both change the flag under the queue's executing lock, so the change
        // does not interleave with other holders of that lock.
        synchronized (messageQueue.getExecutingLock()) {
            if (logger.isLoggable(JeusMessage_LPQ._1019_LEVEL)) {
                logger.log(JeusMessage_LPQ._1019_LEVEL, JeusMessage_LPQ._1019, this);
            }
            messageQueue.setSuspend(true);
        }
    }

    public void resumeForwarding() {
        synchronized (messageQueue.getExecutingLock()) {
            if (logger.isLoggable(JeusMessage_LPQ._1020_LEVEL)) {
                logger.log(JeusMessage_LPQ._1020_LEVEL, JeusMessage_LPQ._1020, this);
            }
            messageQueue.setSuspend(false);
        }
    }

    public LPQConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // Appending the Class object prints it as "class " followed by the fully qualified name.
        return new StringBuilder().append(LPQAgent.class).append("[name=").append(config.getName()).append("]").toString();
    }

    public void setSerializer(LPQSerializer<T> serializer) {
        this.serializer = serializer;
    }

    public void registerToManger(LPQSerializer<T> serializer) throws Throwable {
        // Runs under the unregister task's monitor, the same one its schedule and cancel use, so
        // registration and unregistration do not interleave. Pending shutdown and unregister runs
        // are cancelled before the count rises, so a released agent can be reused. A failed
        // initialization takes the count back and rethrows.
        synchronized (unregisterAgentWork) {
            shutdownWork.cancel();
            unregisterAgentWork.cancel();
            int refCount = referenceCount.incrementAndGet();
            if (logger.isLoggable(JeusMessage_LPQ._1034_LEVEL)) {
                logger.log(JeusMessage_LPQ._1034_LEVEL, JeusMessage_LPQ._1034, this, refCount);
            }
            try {
                // A null serializer keeps the current one.
                if (serializer != null) {
                    this.serializer = serializer;
                }
                if (!isRunning()) {
                    initialize();
                }
            } catch (Throwable t) {
                referenceCount.decrementAndGet();
                if (logger.isLoggable(JeusMessage_LPQ._1035_LEVEL)) {
                    logger.log(JeusMessage_LPQ._1035_LEVEL, JeusMessage_LPQ._1035, this, refCount, t);
                }
                throw t;
            }
        }
    }

    public void unregisterFromManager() {
        synchronized (unregisterAgentWork) {
            int refCount = referenceCount.decrementAndGet();
            if (logger.isLoggable(JeusMessage_LPQ._1032_LEVEL)) {
                logger.log(JeusMessage_LPQ._1032_LEVEL, JeusMessage_LPQ._1032, this, refCount);
            }
            // Scheduling needs no registrations left, no counted messages and no active run.
            // Otherwise the agent stays until a later unregister, or executionEnded, calls
            // shutdownIfEmpty.
            if (referenceCount.get() <= 0 && !isRemaining() && !messageQueue.isExecuting()) {
                scheduleUnregister();
            }
        }
    }

    public synchronized void shutdownForcibly() {
        if (logger.isLoggable(JeusMessage_LPQ._1037_LEVEL)) {
            logger.log(JeusMessage_LPQ._1037_LEVEL, JeusMessage_LPQ._1037, this);
        }
        // Suspending happens under the agent's lock, so checkConnection cannot resume the queue
        // before the shutdown below.
        suspendForwarding();
        shutdownWithoutException();
    }

    private synchronized boolean shutdownIfEmpty() {
        // Only the reference count is checked here; queued messages are left to
        // ScheduledShutdownAgentWork, which waits for an empty queue. The method returns true
        // whenever a shutdown was started or scheduled.
        if (referenceCount.get() <= 0) {
            if (logger.isLoggable(JeusMessage_LPQ._1033_LEVEL)) {
                logger.log(JeusMessage_LPQ._1033_LEVEL, JeusMessage_LPQ._1033, this);
            }
            referenceCount.set(0);
            if (LPQManager.getInstance().isInServer()) {
                scheduleShutdown();
            } else {
                shutdownWithoutException();
            }
            return true;
        }
        return false;
    }

    private synchronized void shutdownWithoutException() {
        try {
            shutdown();
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_LPQ._1036_LEVEL)) {
                logger.log(JeusMessage_LPQ._1036_LEVEL, JeusMessage_LPQ._1036, this, t);
            }
            // Failures are rethrown unchecked, and the finally block removes the agent from the
            // manager either way.
            throw new RuntimeException(t);
        } finally {
            LPQManager.getInstance().removeAgent(managerKey);
        }
    }

    private void scheduleUnregister() {
        // A positive keep-alive delays the check so that a quick re-registration can cancel it.
        // Zero or less checks at once.
        if (config.getKeepAliveTime() > 0L) {
            unregisterAgentWork.schedule(config.getKeepAliveTime(), TimeUnit.MILLISECONDS);
        } else {
            shutdownIfEmpty();
        }
    }

    private void scheduleShutdown() {
        // Starts the periodic check, which repeats at this interval until the queue is empty.
        shutdownWork.schedule(config.getCheckAliveInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Base for the agent's two timed tasks. schedule, cancel and reschedule synchronize on the
     * task, so concurrent calls keep at most one pending run.
     */
    private abstract class UniqueScheduleTask extends ScheduleTask {

        /**
         * Guards against scheduling the same task twice. It is cleared as a run begins and on
         * cancel, so the task can be scheduled again, also from within its own run.
         */
        private boolean scheduled = false;

        protected abstract void runTask();


        public synchronized void schedule(long time, TimeUnit timeUnit) {
            if (scheduled) {
                return;
            }
            scheduled = true;
            ScheduledExecutor.getInstance().schedule(this, time, timeUnit);
        }


        public void run() {
            synchronized (this) {
                // The flag is cleared before runTask, so that runTask can schedule the task again.
                scheduled = false;
            }
            runTask();
        }


        public synchronized void cancel() {
            try {
                super.cancel();
            } finally {
                // The flag is cleared even if the base cancel throws.
                scheduled = false;
            }
        }


        public synchronized void reschedule(long time, TimeUnit timeUnit) {
            // A run that is still pending keeps the flag set, and plain schedule would then return
            // without doing anything, so the pending run is cancelled first.
            if (scheduled) {
                cancel();
            }
            schedule(time, timeUnit);
        }

    }

    private class ScheduledUnregisterAgentWork extends UniqueScheduleTask {

        protected void runTask() {
            // Runs after the keep-alive time. A registration in the meantime cancels it, and
            // shutdownIfEmpty checks the count again anyway.
            shutdownIfEmpty();
        }
    }

    private class ScheduledShutdownAgentWork extends UniqueScheduleTask {

        protected synchronized void runTask() {
            // While messages remain, the queue is started if it is idle and no reconnect is
            // running, and the check repeats after the check-alive interval. With an empty queue,
            // the agent shuts down and leaves the manager.
            if (messageQueue.isEmpty()) {
                shutdownWithoutException();
            } else {
                if (!messageQueue.isExecuting() && !reconnecting.get()) {
                    LPQManager.getInstance().getExecutor().execute(messageQueue);
                }
                reschedule(config.getCheckAliveInterval(), TimeUnit.MILLISECONDS);
            }
        }
    }

    private class Discard implements FailurePolicy<T> {

        public void onFail(LPQMessage<T> message) {
            // Removes the message from the queue and, through the REMOVED event, from the store.
            remove(message);
        }
    }

    private class Dump implements FailurePolicy<T> {

        public void onFail(LPQMessage<T> message) {
            T t = message.getMessageContent();
            try {
                // The file name joins the content's class and the current date, each in its
                // toString form, and the file is written in the working directory.
                FileOutputStream writer = new FileOutputStream("JeusLPQMessage-" + t.getClass() + "-" + new Date(System.currentTimeMillis()) + ".xml");
                try {
                    serializer.serialize(t, new DataOutputStream(writer));
                } finally {
                    writer.close();
                }
                // The message leaves the queue only after the file is written and closed, and not
                // through remove, so no REMOVED event reaches the store. On an IOException the
                // message stays in the queue.
                removeMessage(message);
            } catch (IOException ignored) {
            }
        }
    }

}
