/*
 * Mutable row bean for a grid topology. Lombok supplies accessors, equality, a builder and both
 * constructors, and every field may be null.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of mc_grid_topology; topologyId is the numeric form of id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GridTopology implements Entity {
    private EntityId id;
    private Long topologyId;
    private String topologyKey;
    private String name;
    private String description;
    private String customData;
    private Instant created;
    private Instant modified;
}
