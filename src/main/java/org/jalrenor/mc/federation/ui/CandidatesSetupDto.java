package org.jalrenor.mc.federation.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.mc.federation.EntityType;

/**
 * A source JPD with its federation targets; also the body that applies a star from the source.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CandidatesSetupDto {
    /**
     * JSON fields are snake case, so permissionsFilter is read as "permissions_filter".
     */
    private InstanceSetupDto source;
    private List<InstanceSetupDto> targets;
    /**
     * When a star is applied, null or empty means all entity types.
     */
    private Set<EntityType> entities;
    /**
     * Null means no include or exclude patterns.
     */
    private PermissionsFilterDto permissionsFilter;
    private String error;
}
