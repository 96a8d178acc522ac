/*
 * One JPD's place in a topology. siteId and topologyId are boxed, so they can stay null before
 * storing, while the primitive jpdId defaults to 0.
 */
package org.jalrenor.mc.gridtopology.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GridTopologySite {
    private Long siteId;
    /**
     * Numeric key of the site's JPD.
     */
    private long jpdId;
    private Long topologyId;
    private String customData;
    private Instant created;
    private Instant modified;
}
