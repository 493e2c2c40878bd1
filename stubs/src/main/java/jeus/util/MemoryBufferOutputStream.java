/*
 * Stand-in for the platform's buffer stream: writes into a ByteBuffer from its position on.
 */
package jeus.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MemoryBufferOutputStream extends OutputStream {
    private final ByteBuffer buffer;

    public MemoryBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void write(int b) {
        buffer.put((byte) b);
    }

    public void write(byte[] bytes, int offset, int length) {
        buffer.put(bytes, offset, length);
    }
}
