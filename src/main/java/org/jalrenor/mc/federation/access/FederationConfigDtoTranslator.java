/*
 * Converts federation configurations between the DTOs pulled from and pushed to a JPD and the
 * service model. toServiceObj builds the model from a pulled DTO, walking inbound mappings,
 * outbound entity types and each server's filters; toDto builds a fresh DTO from a model, writing
 * entity types as enum names in a list.
 */
package org.jalrenor.mc.federation.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.FederationDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.InboundDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.OutboundDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.PermissionFiltersDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.ServerDto;
import org.jalrenor.mc.clients.federation.FederationConfigDto.ServiceIdMappingDto;
import org.jalrenor.mc.federation.EntityType;
import org.jalrenor.mc.federation.FederationConfig;
import org.jalrenor.mc.federation.FederationConfig.Federation;
import org.jalrenor.mc.federation.FederationConfig.Inbound;
import org.jalrenor.mc.federation.FederationConfig.Outbound;
import org.jalrenor.mc.federation.FederationConfig.Server;
import org.jalrenor.mc.federation.FederationConfig.ServiceIdMapping;
import org.jalrenor.mc.federation.PermissionFilters;

/**
 * Missing parts of a pulled configuration take their defaults: no inbound mappings, all entity
 * types outbound, no servers, no permission filters.
 */
@UtilityClass
public class FederationConfigDtoTranslator {

    public static FederationConfig toServiceObj(FederationConfigDto dto) {
        FederationDto federation = dto == null ? null : dto.getFederation();
        // A null DTO or one without federation gives the no-argument FederationConfig.
        if (federation == null) {
            return new FederationConfig();
        }
        return new FederationConfig(new Federation(toInbound(federation.getInbound()), toOutbound(federation.getOutbound())));
    }

    public static FederationConfigDto toDto(FederationConfig config) {
        // Expects federation, inbound and outbound to be present; a null among them throws
        // NullPointerException.
        Federation federation = config.getFederation();
        List<ServiceIdMappingDto> mappings = new ArrayList<>();
        federation.getInbound().getServiceIdMapping()
                .forEach(mapping -> mappings.add(new ServiceIdMappingDto(mapping.getFrom(), mapping.getTo())));
        List<ServerDto> servers = new ArrayList<>();
        // A server without its own entity types keeps null, so that absence survives a round trip
        // instead of turning into all types.
        federation.getOutbound().getServers().forEach(server -> servers.add(ServerDto.builder()
                .name(server.getName())
                .url(server.getUrl())
                .entityTypesToSync(toNames(server.getEntityTypesToSync()))
                .permissionFilters(new PermissionFiltersDto(
                        new ArrayList<>(server.getPermissionFilters().getIncludePatterns()),
                        new ArrayList<>(server.getPermissionFilters().getExcludePatterns())))
                .build()));
        return new FederationConfigDto(new FederationDto(new InboundDto(mappings),
                new OutboundDto(toNames(federation.getOutbound().getEntityTypesToSync()), servers)));
    }

    private static Inbound toInbound(InboundDto dto) {
        // Starts from an empty mutable set so mappings can be added; a missing DTO or mapping list
        // leaves it empty.
        Inbound inbound = new Inbound(new HashSet<>());
        if (dto != null && dto.getServiceIdMapping() != null) {
            dto.getServiceIdMapping()
                    .forEach(mapping -> inbound.getServiceIdMapping().add(new ServiceIdMapping(mapping.getFrom(), mapping.getTo())));
        }
        return inbound;
    }

    private static Outbound toOutbound(OutboundDto dto) {
        if (dto == null) {
            return new Outbound();
        }
        // Absent outbound types mean every kind, e.g. null becomes USERS, GROUPS, PERMISSIONS,
        // TOKENS.
        Outbound outbound = new Outbound(dto.getEntityTypesToSync() == null ? EntityType.all() : toEntityTypes(dto.getEntityTypesToSync()),
                Server.emptySet());
        if (dto.getServers() != null) {
            // Unlike the outbound default, a server's missing entity types stay null rather than
            // becoming all kinds.
            dto.getServers().forEach(server -> outbound.getServers().add(new Server(server.getName(), server.getUrl(),
                    server.getEntityTypesToSync() == null ? null : toEntityTypes(server.getEntityTypesToSync()),
                    toPermissionFilters(server.getPermissionFilters()))));
        }
        return outbound;
    }

    private static PermissionFilters toPermissionFilters(PermissionFiltersDto dto) {
        if (dto == null) {
            return PermissionFilters.none();
        }
        // Absent pattern lists become empty; List.copyOf rejects a null pattern with
        // NullPointerException and gives unmodifiable lists.
        return new PermissionFilters(
                dto.getIncludePatterns() == null ? List.of() : List.copyOf(dto.getIncludePatterns()),
                dto.getExcludePatterns() == null ? List.of() : List.copyOf(dto.getExcludePatterns()));
    }

    private static SortedSet<EntityType> toEntityTypes(Collection<String> names) {
        SortedSet<EntityType> result = new TreeSet<>();
        // Names must match the constants exactly, so "users" throws IllegalArgumentException.
        // Duplicates collapse and order becomes declaration order, e.g. TOKENS, USERS, USERS gives
        // USERS, TOKENS.
        names.forEach(name -> result.add(EntityType.valueOf(name)));
        return result;
    }

    private static List<String> toNames(Collection<EntityType> entityTypes) {
        // Null passes through as null; otherwise an unmodifiable list in the collection's
        // iteration order.
        return entityTypes == null ? null : entityTypes.stream().map(Enum::name).toList();
    }
}
