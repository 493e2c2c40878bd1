/*
 * Stand-in for the platform store's record id.
 */
package jeus.store;

public interface StoreRid {
}
