/*
 * Body for updating a topology. It is like the create request but has no key field; name must be
 * non-blank and sites non-null, and each site is validated.
 */
package org.jalrenor.mc.gridtopology.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GridTopologyUpdateRequest {
    @NotBlank
    private String name;
    private String description;
    private String customData;
    @NotNull
    private List<@Valid GridTopologySiteRequest> sites;
}
