/*
 * Holds the topology JSON that MonitoringClient.topology() reads from a JPD. Jackson builds it
 * through the Lombok builder, so keys are snake_case (service_id, node_id) and undeclared keys are
 * skipped. Each Service carries its own nodes, so a reader walks services and then each service's
 * nodes.
 */
package org.jalrenor.mc.clients.monitoring;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The services of a JPD and their nodes, as the JPD reports them.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JpdTopology {
    /**
     * A topology without a services key builds an empty, unmodifiable list, not null; the same
     * holds for nodes.
     */
    @Singular
    List<Service> services;

    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Service {
        String serviceId;
        String type;
        String version;
        String revision;
        @Singular
        List<Node> nodes;
    }

    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Node {
        String nodeId;
        String state;
    }
}
