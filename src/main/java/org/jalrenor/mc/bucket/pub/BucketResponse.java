/*
 * Immutable snake_case view of a license bucket, exposing its identifier, name, size and license
 * type.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jalrenor.mc.persistence.entity.LicenseBucket;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
class BucketResponse {

    String identifier;
    String name;
    long size;
    String licenseType;

    /**
     * Copies the bucket's fields one to one, with size taken from its quantity; the forced no-args
     * constructor instead starts every field at null or 0.
     */
    BucketResponse(final LicenseBucket licenseBucket) {
        identifier = licenseBucket.getIdentifier();
        name = licenseBucket.getName();
        size = licenseBucket.getQuantity();
        licenseType =  licenseBucket.getLicenseType();
    }

}
