/*
 * Licenses installed on a JPD, read through the Lombok builder with unknown JSON fields skipped at
 * both levels.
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
 * The licenses installed on a JPD; validThrough is an ISO date (yyyy-MM-dd) or null.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JpdLicensesResult {
    /**
     * The builder gets license and licenses adders, and the built list cannot be modified.
     */
    @Singular
    List<License> licenses;

    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class License {
        /**
         * Read from license_hash, type, valid_through, licensed_to and node_id.
         */
        String licenseHash;
        String type;
        String validThrough;
        String licensedTo;
        String nodeId;
    }
}
