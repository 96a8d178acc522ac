/*
 * One site in a topology request: a JPD id as a string plus custom data, and neither field carries
 * a Bean Validation constraint.
 */
package org.jalrenor.mc.gridtopology.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GridTopologySiteRequest {
    private String jpdId;
    private String customData;
}
