package jeus.lpq.spi;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a message to the store and reads it back.
 */
public interface LPQSerializer<T> {
    void serialize(T message, DataOutput out) throws IOException;

    T deserialize(DataInput in) throws IOException;
}
