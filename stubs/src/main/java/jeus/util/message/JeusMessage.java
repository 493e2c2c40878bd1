/*
 * Stand-in for the platform's message catalogue base class: the base of the LPQ catalogues.
 */
package jeus.util.message;

public class JeusMessage {
}
