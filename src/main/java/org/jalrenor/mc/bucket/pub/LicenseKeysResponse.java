/*
 * JSON body that returns acquired license keys under the key license_keys.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Holds the list of the license keys
 *
 */
@Builder
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class LicenseKeysResponse {

    @Singular
    Collection<String> licenseKeys;
}
