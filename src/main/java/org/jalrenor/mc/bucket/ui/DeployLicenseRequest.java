/*
 * Immutable request item bound from snake_case JSON (jpd_id, license_count): a target JPD and how
 * many licenses to deploy to it.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class DeployLicenseRequest {
    String jpdId;
    int licenseCount;
}
