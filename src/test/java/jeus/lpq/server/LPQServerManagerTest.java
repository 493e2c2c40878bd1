/*
 * Checks the server manager made by createServerInstance: an unregistered agent stays registered
 * until its scheduled alive check removes it, an agent unregistered while the remote end is down
 * delivers what it held once the end is back and only then goes, and stopAllAgent takes every
 * agent out at once while a journal keeps what was not sent. The CHECK_ALIVE_INTERVAL settings set
 * how often that check runs, so the sleeps and waits are sized against them.
 */
package jeus.lpq.server;

import static jeus.lpq.common.RecordingDispatcher.await;
import static jeus.lpq.common.RecordingDispatcher.config;
import static jeus.lpq.common.RecordingDispatcher.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.lpq.common.LPQConfig;
import jeus.lpq.common.LPQManager;
import jeus.lpq.common.RecordingDispatcher;

public class LPQServerManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LPQManager manager = LPQManager.createServerInstance();

    @Test
    public void shutsAnUnusedAgentDownByItsScheduledCheck() throws Exception {
        assertTrue(manager instanceof LPQServerManager);
        // The server manager must also be what getInstance returns, since the register helper goes
        // through getInstance.
        assertSame(manager, LPQManager.getInstance());
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        register("server", config(folder.newFolder().getPath(), LPQConfig.CHECK_ALIVE_INTERVAL, "1000"), dispatcher);
        manager.enqueue("server", "a");
        assertEquals(Arrays.asList("a"), dispatcher.sent);

        manager.unregister("server");
        Thread.sleep(300);
        // With CHECK_ALIVE_INTERVAL 1000, 300 ms after unregister the agent is still registered;
        // it goes only when the scheduled check runs.
        assertTrue(manager.isRegistered("server"));
        await(() -> !manager.isRegistered("server"));
        assertFalse(manager.isRegistered("server"));
    }

    @Test
    public void deliversWhatAnUnregisteredAgentHeldOnceTheRemoteEndIsBack() throws Exception {
        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        register("held", config(folder.newFolder().getPath(), LPQConfig.CHECK_ALIVE_INTERVAL, "300"), dispatcher);
        manager.enqueue("held", "d1");
        manager.enqueue("held", "d2");
        manager.unregister("held");
        // The check runs every 300 ms but the agent still holds d1 and d2 while the dispatcher is
        // down, so it stays until up is set and both are delivered.
        Thread.sleep(500);
        dispatcher.up = true;
        await(() -> !manager.isRegistered("held"));
        assertEquals(Arrays.asList("d1", "d2"), dispatcher.sent);
        assertFalse(manager.isRegistered("held"));
    }

    @Test
    public void stopAllAgentStopsEveryAgentAndKeepsTheirMessages() throws Exception {
        String first = folder.newFolder().getPath();
        register("first", config(first), new RecordingDispatcher(false)).enqueue("a");
        register("second", config(folder.newFolder().getPath()), new RecordingDispatcher(false)).enqueue("b");

        // No wait follows: both names must be gone as soon as stopAllAgent returns.
        manager.stopAllAgent();
        assertFalse(manager.isRegistered("first"));
        assertFalse(manager.isRegistered("second"));

        RecordingDispatcher up = new RecordingDispatcher(true);
        // Registering "first" again on its directory must deliver "a", which the forced shutdown
        // left in the store.
        register("first", config(first), up);
        await(() -> !up.sent.isEmpty());
        assertEquals(Arrays.asList("a"), up.sent);
    }
}
