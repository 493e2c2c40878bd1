/*
 * Writes a message as a 4-byte length followed by the bytes from the shared Serializer, and reads
 * it back by taking that length first and then exactly that many bytes.
 */
package jeus.lpq.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.lpq.spi.LPQSerializer;
import jeus.util.Serializer;

public class DefaultLPQSerializer<T> implements LPQSerializer<T> {

    private Serializer serializer = new Serializer();

    public void serialize(T message, DataOutput out) throws IOException {
        byte[] content = serializer.serialize(message);
        out.writeInt(content.length);
        out.write(content);
    }

    public T deserialize(DataInput in) throws IOException {
        int length = in.readInt();
        byte[] bytes = new byte[length];
        // readFully fills the whole array or throws EOFException, so a record cut short fails here
        // rather than reaching deserialize.
        in.readFully(bytes);
        return (T)serializer.deserialize(bytes);
    }
}
