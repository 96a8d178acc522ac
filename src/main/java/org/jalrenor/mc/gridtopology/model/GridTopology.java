/*
 * A stored grid topology with its sites, as the write repository creates and updates it; create
 * returns it with the id, timestamps and sites filled in.
 */
package org.jalrenor.mc.gridtopology.model;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GridTopology {
    /**
     * Database id; null until the topology is stored.
     */
    private Long topologyId;
    /**
     * Key used to delete a topology through deleteByKey.
     */
    private String key;
    private String name;
    private String description;
    private String customData;
    private Instant created;
    private Instant modified;
    private List<GridTopologySite> sites;
}
