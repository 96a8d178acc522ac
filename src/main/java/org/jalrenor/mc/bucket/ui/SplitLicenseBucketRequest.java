/*
 * Immutable JSON body for the split endpoint, with snake_case keys such as license_count mapped
 * onto the fields and a Lombok builder for construction.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class SplitLicenseBucketRequest {
    String name;
    int licenseCount;
}
