/*
 * Runs SendLines.main against a loopback listener and expects the three message arguments to
 * arrive as lines, in order. The listener thread reads one line from each accepted connection,
 * matching SendLines' one connection per message, and the journal goes to a temporary folder
 * through a system property.
 */
package jeus.lpq.example;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.lpq.common.LPQConfig;
import jeus.lpq.common.RecordingDispatcher;

public class SendLinesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sendsEachMessageAsALineInOrder() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is passed to main below; only loopback
        // connections are accepted.
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Closing the listener makes accept throw; the exception is swallowed and the loop ends
        // because isClosed is then true.
        Thread reader = new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket socket = listener.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                    if (line != null) {
                        received.add(line);
                    }
                } catch (Exception closed) {
                }
            }
        });
        reader.setDaemon(true);
        reader.start();

        // SendLines builds its config from system properties, so this is how its journal lands in
        // the temporary folder.
        System.setProperty(LPQConfig.STORE_BASE_DIR, folder.newFolder().getPath());
        SendLines.main(new String[] { "127.0.0.1", String.valueOf(listener.getLocalPort()), "one", "two", "three" });
        // main returns once its queue is empty or after ten seconds; this then waits for the
        // reader to have all three lines.
        RecordingDispatcher.await(() -> received.size() == 3);
        listener.close();
        assertEquals(Arrays.asList("one", "two", "three"), received);
    }
}
