/*
 * Immutable snake_case request naming a license acquisition and its count.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
class AcquireLicenseRequest {

    String name;
    int licenseCount;

    /**
     * The builder calls this constructor too, so any count of 0 becomes 1, while negative counts
     * pass unchanged.
     */
    AcquireLicenseRequest(final String name, final int licenseCount) {
        this.name = name;
        // 0 means no count was given; default to 1
        this.licenseCount = (licenseCount == 0) ? 1 : licenseCount;
    }

}
