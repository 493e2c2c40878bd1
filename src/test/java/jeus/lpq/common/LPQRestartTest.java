package jeus.lpq.common;

import static jeus.lpq.common.RecordingDispatcher.await;
import static jeus.lpq.common.RecordingDispatcher.config;
import static jeus.lpq.common.RecordingDispatcher.register;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A queue of another JVM leaves messages in its journal; this JVM delivers them, and then its own.
 */
public class LPQRestartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Run in the other JVM: enqueues the messages while the remote end is down, then exits. */
    public static void main(String[] args) throws Exception {
        LPQAgent<String> agent = register("restart", config(args[0]), new RecordingDispatcher(false));
        for (int i = 1; i < args.length; i++) {
            agent.enqueue(args[i]);
        }
    }

    @Test
    public void deliversWhatAnEarlierJvmLeftInTheJournal() throws Exception {
        String dir = folder.newFolder().getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                LPQRestartTest.class.getName(), dir, "r0", "r1", "r2").inheritIO().start();
        assertEquals(0, child.waitFor());

        RecordingDispatcher dispatcher = new RecordingDispatcher(false);
        register("restart", config(dir), dispatcher).enqueue("new");
        dispatcher.up = true;
        await(() -> dispatcher.sent.size() == 4);
        assertEquals(Arrays.asList("r0", "r1", "r2", "new"), dispatcher.sent);
    }
}
