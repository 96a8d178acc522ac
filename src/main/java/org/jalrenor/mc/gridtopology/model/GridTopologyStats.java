/*
 * Immutable count holder; the grid counts as enabled once one topology exists.
 */
package org.jalrenor.mc.gridtopology.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class GridTopologyStats {
    int topologyCount;
    int siteCount;

    public boolean isGridEnabled() {
        return topologyCount > 0;
    }
}
