package org.jalrenor.mc.events.node;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * In-process publish/subscribe by event class. An event is delivered on the submitting thread to
 * every subscriber of its class (or a super type) in subscription order; the first failure is
 * rethrown to the submitter after all subscribers have had the event.
 */
@Slf4j
public class NodeEventBus {

    /**
     * Copy-on-write, so subscribing during delivery is allowed. A submit already running does not
     * see the new subscriber.
     */
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public <E> void subscribe(Class<E> eventType, EventSubscriber<E> subscriber) {
        subscriptions.add(new Subscription<>(eventType, subscriber));
    }

    public void submit(Object event) {
        RuntimeException failure = null;
        for (Subscription<?> subscription : subscriptions) {
            try {
                subscription.deliver(event);
            } catch (RuntimeException e) {
                log.error("Subscriber of {} failed: {}", event.getClass().getSimpleName(), e.getMessage(), e);
                // Only the first failure is kept and rethrown. Later ones are only logged.
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private record Subscription<E>(Class<E> eventType, EventSubscriber<E> subscriber) {

        void deliver(Object event) {
            // isInstance matches subclasses, so a subscriber of Object receives every event.
            if (eventType.isInstance(event)) {
                subscriber.onEvent(eventType.cast(event));
            }
        }
    }
}
