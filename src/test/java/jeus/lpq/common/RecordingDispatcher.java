/*
 * Test dispatcher and listener in one, whose up and failing flags stand for the remote end and
 * whose lists record what was sent, completed and failed. The static helpers build a config on a
 * given directory with quick retry and reconnect intervals, register a queue with this object as
 * its listener, unregister and wait for the name to be released, and poll a condition for up to
 * ten seconds.
 */
package jeus.lpq.common;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

import jeus.lpq.spi.LPQDispatchListener;
import jeus.lpq.spi.LPQDispatcher;

/**
 * A dispatcher that is up or down as a test says, and records what it sent and what the listener
 * was told.
 */
public class RecordingDispatcher implements LPQDispatcher<String>, LPQDispatchListener<String> {
    /**
     * Drives isConnected, reconnect and dispatch; volatile because tests flip it while the queue's
     * threads read it.
     */
    public volatile boolean up;
    /**
     * Makes dispatch throw even while up, so the connection is still reported up.
     */
    public volatile boolean failing;
    /**
     * Copy-on-write lists because queue threads add to them while the test thread reads.
     */
    public final List<String> sent = new CopyOnWriteArrayList<String>();
    public final List<String> completed = new CopyOnWriteArrayList<String>();
    public final List<String> failed = new CopyOnWriteArrayList<String>();

    public RecordingDispatcher(boolean up) {
        this.up = up;
    }

    public boolean isConnected() {
        return up;
    }

    public void dispatch(String message) throws Exception {
        // Down or failing, dispatch throws before recording, so sent holds only messages that got
        // through.
        if (!up || failing) {
            throw new Exception("remote end is down");
        }
        sent.add(message);
    }

    public boolean reconnect() {
        return up;
    }

    public void onComplete(String message) {
        completed.add(message);
    }

    public void onException(String message, Exception e) {
    }

    public void onFailure(String message, LPQException e) {
        failed.add(message);
    }

    /** A config for a queue with its journal in dir, quick to retry and reconnect. */
    public static LPQConfig config(String dir, String... settings) {
        Properties props = new Properties();
        props.setProperty(LPQConfig.STORE_BASE_DIR, dir);
        props.setProperty(LPQConfig.RECONNECT_TRY_INTERVAL, "100");
        props.setProperty(LPQConfig.RETRY_INTERVAL, "50");
        // Extra settings are read as key, value pairs and override the defaults above, as in
        // config(dir, LPQConfig.RETRY_LIMIT, "1").
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        return new LPQConfig(props);
    }

    public static LPQAgent<String> register(String name, LPQConfig config, RecordingDispatcher dispatcher) throws LPQException {
        LPQAgent<String> agent = LPQManager.getInstance().register(name, config, dispatcher, null);
        // The dispatcher is also the queue's listener, so completed and failed follow onComplete
        // and onFailure.
        agent.setProcessCompleteListener(dispatcher);
        return agent;
    }

    /** Unregisters the queue and waits until the manager has let it go. */
    public static void unregister(String name) throws Exception {
        LPQManager.getInstance().unregister(name);
        // await gives up silently after ten seconds, so this assert turns a name still registered
        // into a test failure.
        await(() -> !LPQManager.getInstance().isRegistered(name));
        Assert.assertFalse(LPQManager.getInstance().isRegistered(name));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Never fails by itself: after ten seconds it just returns, and the caller's asserts
        // decide.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
