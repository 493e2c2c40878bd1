/*
 * Stand-in for the platform's buffer stream: reads a ByteBuffer from its position on.
 */
package jeus.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MemoryBufferInputStream extends DataInputStream {

    public MemoryBufferInputStream(final ByteBuffer buffer) {
        super(new InputStream() {
            public int read() {
                return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
            }

            public int read(byte[] bytes, int offset, int length) {
                if (length == 0) {
                    return 0;
                }
                if (!buffer.hasRemaining()) {
                    return -1;
                }
                length = Math.min(length, buffer.remaining());
                buffer.get(bytes, offset, length);
                return length;
            }
        });
    }
}
