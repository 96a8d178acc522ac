/*
 * Immutable snake_case response for a grid topology. Sites carry the JPD id as a string, and
 * created and modified are boxed longs that may be null.
 */
package org.jalrenor.mc.gridtopology.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GridTopologyResponse {
    String key;
    String name;
    String description;
    String customData;
    /**
     * Epoch milliseconds.
     */
    Long created;
    /**
     * Same epoch-millisecond encoding as created, and null when the topology has no modified time.
     */
    Long modified;
    List<Site> sites;

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Site {
        String jpdId;
        String customData;
    }
}
