/*
 * Turns a stored GridTopology into its public response through one shared instance; the private
 * constructor keeps RESPONSE_MAPPER as the only one.
 */
package org.jalrenor.mc.gridtopology.pub.v1;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jalrenor.mc.gridtopology.model.GridTopology;
import org.jalrenor.mc.gridtopology.model.GridTopologySite;
import org.jalrenor.primitives.JpdId;

public final class GridTopologyResponseMapper {

    public static final GridTopologyResponseMapper RESPONSE_MAPPER = new GridTopologyResponseMapper();

    private GridTopologyResponseMapper() {
    }

    public GridTopologyResponse map(GridTopology topology) {
        // Null sites map to an empty list, so the response never carries null sites, only a
        // possibly empty list.
        List<GridTopologyResponse.Site> sites = Optional.ofNullable(topology.getSites()).orElse(List.of()).stream()
                .map(this::mapSite)
                .collect(Collectors.toList());
        // Null timestamps stay null instead of failing in toEpochMilli; an Instant one second
        // after the epoch, for example, becomes 1000.
        return GridTopologyResponse.builder()
                .key(topology.getKey())
                .name(topology.getName())
                .description(topology.getDescription())
                .customData(topology.getCustomData())
                .created(Optional.ofNullable(topology.getCreated()).map(Instant::toEpochMilli).orElse(null))
                .modified(Optional.ofNullable(topology.getModified()).map(Instant::toEpochMilli).orElse(null))
                .sites(sites)
                .build();
    }

    private GridTopologyResponse.Site mapSite(GridTopologySite site) {
        // The numeric site jpdId is wrapped with JpdId.of and sent as the string that getValue
        // returns.
        return GridTopologyResponse.Site.builder()
                .jpdId(JpdId.of(site.getJpdId()).getValue())
                .customData(site.getCustomData())
                .build();
    }
}
