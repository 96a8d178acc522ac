/*
 * Mutable snake-case form of the federation configuration, built with builders or filled by
 * Jackson through the no-arg constructors.
 */
package org.jalrenor.mc.clients.federation;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JPD's federation configuration as pulled from and pushed to it. Outbound and its servers may be null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FederationConfigDto {
    /**
     * Written as "federation"; the whole tree sits under this one field.
     */
    private FederationDto federation;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class FederationDto {
        /**
         * Inbound holds the service id mapping; outbound holds what to sync and where.
         */
        private InboundDto inbound;
        private OutboundDto outbound;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class InboundDto {
        /**
         * Written as service_id_mapping: a list of from/to pairs.
         */
        private List<ServiceIdMappingDto> serviceIdMapping;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ServiceIdMappingDto {
        private String from;
        private String to;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class OutboundDto {
        /**
         * Entity types at the outbound level, written as entity_types_to_sync; each server carries
         * its own list as well.
         */
        private List<String> entityTypesToSync;
        private List<ServerDto> servers;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ServerDto {
        /**
         * Each server has a name, a URL, its entity types and optional permission filters.
         */
        private String name;
        private String url;
        private List<String> entityTypesToSync;
        /**
         * Written as permission_filters, with include_patterns and exclude_patterns lists.
         */
        private PermissionFiltersDto permissionFilters;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class PermissionFiltersDto {
        private List<String> includePatterns;
        private List<String> excludePatterns;
    }
}
