/*
 * Callback the node event bus calls with each matching event.
 */
package org.jalrenor.mc.events.node;

public interface EventSubscriber<E> {

    void onEvent(E event);
}
