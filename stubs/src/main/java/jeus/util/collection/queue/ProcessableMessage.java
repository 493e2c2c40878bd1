/*
 * Stand-in for the platform's queue message type.
 */
package jeus.util.collection.queue;

public interface ProcessableMessage<K> {
    K getID();
}
