// Stands for the maker's support library: a support bundle request and its record.
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    @Builder.Default
    private SupportBundleParameters parameters = new SupportBundleParameters();
    private ZonedDateTime created;
}
