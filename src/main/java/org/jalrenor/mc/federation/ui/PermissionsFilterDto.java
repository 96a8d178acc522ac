/*
 * Include and exclude permission lists as snake_case JSON; applyStar treats a missing filter, or
 * either null list, as empty.
 */
package org.jalrenor.mc.federation.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionsFilterDto {
    private List<String> include;
    private List<String> exclude;
}
