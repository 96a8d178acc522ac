/*
 * Mutable row bean for a topology site. jpdId is a primitive long, so it is 0 when unset; the
 * other fields may be null.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of mc_grid_topology_site; siteId is the numeric form of id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GridTopologySite implements Entity {
    private EntityId id;
    private Long siteId;
    private long jpdId;
    private Long topologyId;
    private String customData;
    private Instant created;
    private Instant modified;
}
