package org.jalrenor.mc.clients.details;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * What a server says about itself: whether it is a platform deployment, and its name.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ServerDetailsResult {
    /**
     * Read from the "jpd" field; false when the answer omits it.
     */
    boolean jpd;
    String name;
}
