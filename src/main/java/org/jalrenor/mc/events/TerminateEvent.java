package org.jalrenor.mc.events;

/**
 * Asks this node to shut down.
 */
public class TerminateEvent {
}
