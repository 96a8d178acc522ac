/*
 * Immutable snake_case request to deploy a number of licenses to the JPD with the given id.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class DeployLicenseRequest {

    String jpdId;
    int licenseCount;

    /**
     * Builder calls also land here; for example 0 becomes 1, 3 stays 3 and -2 stays -2.
     */
    public DeployLicenseRequest(final String jpdId, final int licenseCount) {
        this.jpdId = jpdId;
        //If nothing or 0 is sent, default to 1.
        this.licenseCount = (licenseCount == 0) ? 1 : licenseCount;
    }

}
