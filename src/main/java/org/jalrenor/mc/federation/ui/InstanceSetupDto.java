/*
 * JSON shape, in snake_case, of one JPD in a candidates setup. applyStar reads only id, name and
 * url from each target, and a null or unparsable id leaves the target without a registered JPD.
 */
package org.jalrenor.mc.federation.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class InstanceSetupDto {
    private String id;
    private String name;
    private String url;
    /**
     * Access service id by which the source's configuration names this target.
     */
    private String code;
    private PermissionsFilterDto permissionsFilter;
    private SortedSet<EntityTypeDto> entities;
}
