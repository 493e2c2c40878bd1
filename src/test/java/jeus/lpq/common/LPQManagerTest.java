/*
 * Tests the client manager end to end: direct forwarding while connected, holding and reconnecting
 * while down, retry and time-to-live failures, messages kept across unregister or dropped by
 * CLEAN_STORE_ON_START, the in-memory store, a caller's own serializer, refused names and the
 * refusal of a server manager. Most tests use RecordingDispatcher's helpers, so its flags drive
 * the remote end and its lists record sends and listener calls; the serializer test registers
 * through the manager directly with an adapter that passes Line text to a RecordingDispatcher.
 */
package jeus.lpq.common;

import static jeus.lpq.common.RecordingDispatcher.await;
import static jeus.lpq.common.RecordingDispatcher.config;
import static jeus.lpq.common.RecordingDispatcher.register;
import static jeus.lpq.common.RecordingDispatcher.unregister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.lpq.spi.LPQDispatcher;
import jeus.lpq.spi.LPQSerializer;

public class LPQManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LPQManager manager = LPQManager.getInstance();

    private String dir() throws Exception {
        return folder.newFolder().getPath();
    }

    @Test
    public void forwardsAtOnceWhileConnected() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        register("direct", config(dir()), dispatcher);
        manager.enqueue("direct", "a");
        manager.enqueue("direct", "b");
        // Checked without waiting, so each manager.enqueue by name is expected to have dispatched
        // before it returns.
        assertEquals(Arrays.asList("a", "b"), dispatcher.sent);
    }

    @Test
    public void waitsWhileDownThenReconnectsAndDeliversInOrder() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        LPQAgent<String> agent = register("reconnect", config(dir()), dispatcher);
        for (String message : new String[] { "a", "b", "c" }) {
            agent.enqueue(message);
        }
        // With RECONNECT_TRY_INTERVAL 100 from config, 300 ms gives several reconnect attempts,
        // each false, so nothing is sent and the messages stay queued.
        Thread.sleep(300);
        assertTrue(dispatcher.sent.isEmpty());
        assertTrue(agent.isRemaining());

        dispatcher.up = true;
        await(() -> !agent.isRemaining());
        assertEquals(Arrays.asList("a", "b", "c"), dispatcher.sent);
        // completed equal to sent shows onComplete came once for each message, in the same order.
        assertEquals(dispatcher.sent, dispatcher.completed);
    }

    @Test
    public void resumesForwardingOnceConnectedAfterTheReconnectAttemptsRanOut() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        // Three reconnect tries 200 ms apart end after about 600 ms, well inside the 1500 ms
        // sleep; after that, with the remote end up, enqueueing l2 must still get l1 and then l2
        // out.
        LPQAgent<String> agent = register("resume",
                config(dir(), LPQConfig.RECONNECT_TRY_LIMIT, "3", LPQConfig.RECONNECT_TRY_INTERVAL, "200"), dispatcher);
        agent.enqueue("l1");
        Thread.sleep(1500);
        dispatcher.up = true;
        agent.enqueue("l2");
        await(() -> !agent.isRemaining());
        assertEquals(Arrays.asList("l1", "l2"), dispatcher.sent);
    }

    @Test
    public void retriesAFailingDispatchUpToTheRetryLimit() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        dispatcher.failing = true;
        // RETRY_LIMIT 2 with a failing dispatcher: x ends in failed once the retries are used up.
        LPQAgent<String> agent = register("retry", config(dir(), LPQConfig.RETRY_LIMIT, "2"), dispatcher);
        agent.enqueue("x");
        await(() -> !agent.isRemaining());
        assertEquals(Arrays.asList("x"), dispatcher.failed);
    }

    @Test
    public void reportsAMessageThatOutlivesItsTimeToLive() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        dispatcher.failing = true;
        // TIME_TO_LIVE 1000 with a failing dispatcher: x must not be reported failed within the
        // first 300 ms, and must be reported later.
        LPQAgent<String> agent = register("ttl", config(dir(), LPQConfig.TIME_TO_LIVE, "1000"), dispatcher);
        agent.enqueue("x");
        Thread.sleep(300);
        assertTrue(dispatcher.failed.isEmpty());
        await(() -> !dispatcher.failed.isEmpty());
        assertEquals(Arrays.asList("x"), dispatcher.failed);
    }

    @Test
    public void deliversWhatWasLeftAfterUnregisterOnceRegisteredAgain() throws Exception {
        String dir = dir();
        RecordingDispatcher down = new RecordingDispatcher(false);
        register("again", config(dir), down).enqueue("a");
        // One message through the agent, one through the manager by name; both stay stored while
        // the dispatcher is down, and the new registration on the same directory delivers them in
        // that order.
        manager.enqueue("again", "b");
        unregister("again");

        RecordingDispatcher up = new RecordingDispatcher(true);
        register("again", config(dir), up);
        await(() -> up.sent.size() == 2);
        assertEquals(Arrays.asList("a", "b"), up.sent);
    }

    @Test
    public void cleanStoreOnStartDropsWhatWasLeft() throws Exception {
        String dir = dir();
        register("clean", config(dir), new RecordingDispatcher(false)).enqueue("old");
        unregister("clean");

        RecordingDispatcher up = new RecordingDispatcher(true);
        // CLEAN_STORE_ON_START on the second registration drops "old", so after 300 ms only "new"
        // was sent.
        register("clean", config(dir, LPQConfig.CLEAN_STORE_ON_START, "true"), up).enqueue("new");
        Thread.sleep(300);
        assertEquals(Arrays.asList("new"), up.sent);
    }

    @Test
    public void deliversThroughTheInMemoryStore() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        // The store directory is a subfolder that does not exist yet; with STORE_MODE 0 the test
        // checks at the end that it was never created.
        LPQConfig config = config(new File(dir(), "unused").getPath(), LPQConfig.STORE_MODE, "0");
        LPQAgent<String> agent = register("memory", config, dispatcher);
        agent.enqueue("a");
        agent.enqueue("b");
        dispatcher.up = true;
        // Waits on completed rather than sent, so both onComplete calls have happened before the
        // checks.
        await(() -> dispatcher.completed.size() == 2);
        assertEquals(Arrays.asList("a", "b"), dispatcher.sent);
        assertFalse(new File(config.getStoreBaseDir()).exists());
    }

    /** Not Serializable: only the caller's own serializer can store it. */
    static class Line {
        final String text;

        Line(String text) {
            this.text = text;
        }
    }

    /**
     * writeUTF writes a length prefix before the text and readUTF reads exactly that back, so a
     * Line round-trips through the store without Java serialization.
     */
    static class LineSerializer implements LPQSerializer<Line> {
        public void serialize(Line line, DataOutput out) throws IOException {
            out.writeUTF(line.text);
        }

        public Line deserialize(DataInput in) throws IOException {
            return new Line(in.readUTF());
        }
    }

    /**
     * Adapts a RecordingDispatcher to Line messages by passing on each text and delegating the
     * connection state, so the same recording serves a queue of a non-String type.
     */
    private static LPQDispatcher<Line> lines(RecordingDispatcher to) {
        return new LPQDispatcher<Line>() {
            public boolean isConnected() {
                return to.isConnected();
            }

            public void dispatch(Line line) throws Exception {
                to.dispatch(line.text);
            }

            public boolean reconnect() {
                return to.reconnect();
            }
        };
    }

    @Test
    public void storesAndDeliversThroughTheCallersOwnSerializer() throws Exception {
        String dir = dir();
        // Registered through the manager with its serializer, not the helper, so no listener is
        // set; "a" is stored while down and must be read back by a fresh LineSerializer after
        // registering again on the same directory.
        manager.register("own", config(dir), lines(new RecordingDispatcher(false)), new LineSerializer()).enqueue(new Line("a"));
        unregister("own");

        RecordingDispatcher up = new RecordingDispatcher(true);
        manager.register("own", config(dir), lines(up), new LineSerializer());
        await(() -> !up.sent.isEmpty());
        assertEquals(Arrays.asList("a"), up.sent);
    }

    @Test
    public void refusesANullOrAnEmptyName() throws Exception {
        // Both null and "" must be refused with LPQException by register, unregister and enqueue,
        // and never be reported as registered.
        for (String name : new String[] { null, "" }) {
            assertThrows(LPQException.class, () -> manager.register(name, config(dir()), new RecordingDispatcher(true), null));
            assertThrows(LPQException.class, () -> manager.unregister(name));
            assertThrows(LPQException.class, () -> manager.enqueue(name, "a"));
            assertFalse(manager.isRegistered(name));
        }
    }

    @Test(expected = IllegalStateException.class)
    public void givesNoServerManagerOnceTheClientOneExists() {
        // The manager field has already called getInstance for this test instance, so a client
        // manager exists and this call must throw IllegalStateException.
        LPQManager.createServerInstance();
    }
}
