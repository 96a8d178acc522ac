package org.jalrenor.mc.clients;

import lombok.Value;

/**
 * How often a call is tried when the server cannot be reached, and how long to wait in between.
 */
@Value
public class HaConfig {
    /**
     * Values below 1 still give one attempt in DefaultJpdClient.call.
     */
    int maxAttempts;
    int waitSecs;
}
