/*
 * Immutable stats payload whose fields serialize in snake case, such as topologyCount as
 * topology_count.
 */
package org.jalrenor.mc.gridtopology.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TopologyStatsResponse {
    int topologyCount;
    int siteCount;
    boolean gridEnabled;
}
