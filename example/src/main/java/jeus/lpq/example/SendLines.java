package jeus.lpq.example;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import jeus.lpq.common.LPQAgent;
import jeus.lpq.common.LPQConfig;
import jeus.lpq.common.LPQManager;
import jeus.lpq.spi.LPQDispatcher;

/**
 * Sends each argument after the host and port as one line of text over TCP, through a queue whose
 * settings come from the jeus.lpq.* system properties. What cannot be sent stays in the queue's
 * journal, and a later run delivers it.
 *
 * Usage: SendLines host port [message ...]
 */
public class SendLines implements LPQDispatcher<String> {
    private final String host;
    private final int port;
    private volatile boolean connected = true;

    public SendLines(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Connected while the last attempt succeeded. */
    public boolean isConnected() {
        return connected;
    }

    /** One connection a message. */
    public void dispatch(String message) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            connected = true;
        } catch (IOException e) {
            connected = false;
            throw e;
        }
        System.out.println("sent: " + message);
    }

    public boolean reconnect() {
        try (Socket socket = new Socket(host, port)) {
            connected = true;
        } catch (IOException e) {
            connected = false;
        }
        return connected;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: SendLines host port [message ...]");
            System.exit(2);
        }
        LPQManager manager = LPQManager.getInstance();
        LPQAgent<String> agent = manager.register("SendLines", new LPQConfig(),
                new SendLines(args[0], Integer.parseInt(args[1])), null);
        for (int i = 2; i < args.length; i++) {
            agent.enqueue(args[i]);
        }
        long end = System.currentTimeMillis() + 10000;
        while (agent.isRemaining() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (agent.isRemaining()) {
            System.out.println("Not all sent: the rest stays in the journal for a later run.");
        }
        manager.unregister("SendLines");
    }
}
