package org.jalrenor.mc.clients.lifecycle;

import lombok.Builder;
import lombok.Value;

/**
 * Outcome of linking a JPD to the lifecycle service.
 */
@Value
@Builder
public class LifecycleLinkResult {
    /**
     * Immutable value, built only through builder().
     */
    boolean linked;
    String message;
}
