/*
 * Checks how queues behave at their limits and under faults: a full queue, a message thrown away
 * after its retries, removal of a recovered message, a failed registration, lookups while many
 * queues register, a long message, concurrent enqueues, and a life cycle whose start throws. Each
 * test registers through RecordingDispatcher's helpers, which also make the dispatcher the queue's
 * listener, so the test can read back what was sent, completed or failed. Where a test unregisters
 * a name and registers it again on the same directory, the second dispatcher shows what the
 * journal still held.
 */
package jeus.lpq.common;

import static jeus.lpq.common.RecordingDispatcher.await;
import static jeus.lpq.common.RecordingDispatcher.config;
import static jeus.lpq.common.RecordingDispatcher.register;
import static jeus.lpq.common.RecordingDispatcher.unregister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.lpq.common.message.LPQMessage;
import jeus.lpq.common.util.LifeCycle;

public class LPQFaultTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LPQManager manager = LPQManager.getInstance();

    @Test
    public void aFullQueueRefusesTheNextMessage() throws Exception {
        // MAX_MESSAGE_COUNT is 2 and the dispatcher is down, so "a" and "b" stay queued and "c"
        // finds the queue full.
        LPQAgent<String> agent = register("full", config(folder.newFolder().getPath(), LPQConfig.MAX_MESSAGE_COUNT, "2"),
                new RecordingDispatcher(false));
        agent.enqueue("a");
        agent.enqueue("b");
        try {
            agent.enqueue("c");
            fail("a third message was accepted");
        } catch (LPQException expected) {
            // Only checks that the refusal's text mentions "full", not its exact wording.
            assertTrue(expected.getMessage().contains("full"));
        }
    }

    @Test
    public void aDiscardedMessageIsDeletedFromTheStore() throws Exception {
        String dir = folder.newFolder().getPath();
        RecordingDispatcher failing = new RecordingDispatcher(true);
        // Up but failing: dispatch throws while isConnected and reconnect still report true, so
        // the failure is in the dispatch itself and not the connection.
        failing.failing = true;
        // RETRY_LIMIT 1: once the retries run out the message goes to onFailure, which records it
        // in failed, and the await then waits until nothing remains.
        LPQAgent<String> agent = register("discard", config(dir, LPQConfig.RETRY_LIMIT, "1"), failing);
        agent.enqueue("x");
        await(() -> !agent.isRemaining());
        assertEquals(Collections.singletonList("x"), failing.failed);
        unregister("discard");

        // A fresh queue on the same directory with a working dispatcher; with retries every 50 ms,
        // a message still in the journal would be sent within the 300 ms wait, so an empty sent
        // list shows it was deleted.
        RecordingDispatcher up = new RecordingDispatcher(true);
        register("discard", config(dir), up);
        Thread.sleep(300);
        assertTrue(up.sent.isEmpty());
    }

    @Test
    public void removeTakesTheMessageOutOfTheQueue() throws Exception {
        // STORE_MODE 0 is the mode LPQManagerTest shows leaves the store directory uncreated.
        LPQAgent<String> agent = register("remove", config(folder.newFolder().getPath(), LPQConfig.STORE_MODE, "0"),
                new RecordingDispatcher(false));
        LPQMessage<String> message = new LPQMessage<String>("x", System.currentTimeMillis() + 60000);
        // recoverMessages takes a map keyed by message ID, here holding the one message, so remove
        // can be tried on a message the test itself holds.
        agent.recoverMessages(Collections.singletonMap(message.getID(), message));
        // remove must report true for the message it took out, and the queue must then be empty.
        assertTrue(agent.remove(message));
        assertFalse(agent.isRemaining());
    }

    @Test
    public void aFailedRegistrationLeavesTheNameFree() throws Exception {
        LPQConfig config = config(folder.newFolder().getPath());
        try {
            // A null dispatcher must make register throw, and the name must not be left registered
            // behind the failure.
            manager.register("failed", config, null, null);
            fail("registered without a dispatcher");
        } catch (LPQException expected) {
        }
        assertFalse(manager.isRegistered("failed"));
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        // Asserted with no wait: with the dispatcher up, enqueue is expected to have sent "a"
        // before it returns.
        register("failed", config, dispatcher).enqueue("a");
        assertEquals(Collections.singletonList("a"), dispatcher.sent);
    }

    @Test
    public void aQueueIsFoundWhileOthersAreRegistered() throws Exception {
        // All 20000 later registrations share this one in-memory config and dispatcher.
        LPQConfig config = config(folder.newFolder().getPath(), LPQConfig.STORE_MODE, "0");
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        register("found", config, dispatcher);
        AtomicBoolean done = new AtomicBoolean();
        AtomicInteger lookedUp = new AtomicInteger();
        AtomicInteger misses = new AtomicInteger();
        // Polls isRegistered("found") as fast as it can and counts each time it is reported
        // absent, while the main thread keeps adding names, so zero misses shows a registered name
        // is never lost while the agent map grows.
        Thread lookups = new Thread(() -> {
            while (!done.get()) {
                if (!manager.isRegistered("found")) {
                    misses.incrementAndGet();
                }
                lookedUp.incrementAndGet();
            }
        });
        lookups.start();
        // Waits for one lookup first, so the polling overlaps the registrations.
        await(() -> lookedUp.get() > 0);
        for (int i = 0; i < 20000; i++) {
            register("other" + i, config, dispatcher);
        }
        // done is set only after every registration, and join waits for the last lookup, so misses
        // is final before the assert.
        done.set(true);
        lookups.join();
        assertEquals(0, misses.get());
    }

    @Test
    public void storesAMessageLongerThanItsFirstBuffer() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        LPQAgent<String> agent = register("long", config(folder.newFolder().getPath()), dispatcher);
        // 1000 characters, stored while the dispatcher is down and then read back from the store,
        // must arrive unchanged.
        String message = String.join("", Collections.nCopies(1000, "x"));
        agent.enqueue(message);
        dispatcher.up = true;
        await(() -> !dispatcher.sent.isEmpty());
        assertEquals(Collections.singletonList(message), dispatcher.sent);
    }

    @Test
    public void concurrentEnqueuesAreStoredEachWithItsOwnHeader() throws Exception {
        String dir = folder.newFolder().getPath();
        LPQAgent<String> agent = register("concurrent", config(dir), new RecordingDispatcher(false));
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads each enqueue 50 distinct messages "t-i", 200 in all; an LPQException ends
        // that thread with an unchecked exception, and the later comparison then finds the missing
        // messages.
        for (int t = 0; t < 4; t++) {
            final int thread = t;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    try {
                        agent.enqueue(thread + "-" + i);
                    } catch (LPQException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Unregistering and registering again on the same directory makes the new dispatcher get
        // all 200 back from the store.
        unregister("concurrent");

        RecordingDispatcher up = new RecordingDispatcher(true);
        register("concurrent", config(dir), up);
        await(() -> up.sent.size() >= 200);
        // The extra 100 ms lets any duplicate delivery arrive before the lists are compared.
        Thread.sleep(100);
        List<String> expected = new ArrayList<String>();
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 50; i++) {
                expected.add(t + "-" + i);
            }
        }
        List<String> sent = new ArrayList<String>(up.sent);
        // Sorted because the threads interleave, so only the contents are compared; a duplicate or
        // a lost message still makes the lists differ.
        Collections.sort(expected);
        Collections.sort(sent);
        assertEquals(expected, sent);
    }

    @Test
    public void aFailedStartIsLoggedAsAFailedStart() throws Throwable {
        final List<String> logged = new ArrayList<String>();
        Logger logger = Logger.getLogger(LifeCycle.class.getName());
        // FINE so the life cycle's records are published to the handler, which collects each
        // message text.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // A life cycle whose start throws; initialize runs first so that start is the step that
        // fails.
        LifeCycle lifeCycle = new LifeCycle() {
            protected void internalInitialize() {
            }
            protected void internalStart() {
                throw new IllegalStateException("cannot start");
            }
            protected void internalShutdown() {
            }
        };
        lifeCycle.initialize();
        try {
            lifeCycle.start();
            fail("started");
        } catch (IllegalStateException expected) {
        }
        // The last record must say "failed to start"; the whole list is the assertion message so a
        // failure shows everything logged.
        assertTrue(logged.toString(), logged.get(logged.size() - 1).contains("failed to start"));
    }
}
