/*
 * Immutable snake_case result of a license deployment, holding a success flag and a readable
 * message built by the success factory.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.text.MessageFormat;

import lombok.Value;

import org.jalrenor.primitives.JpdId;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class DeployLicenseResponse {

    private static final String SUCCESS_MESSAGE = "Assigned {0} {1} from bucket {2} to {3}.";

    boolean success;
    String message;

    /**
     * Uses the singular only when the count is neither 0 nor above 1, so 1 gives "Assigned 1
     * license from bucket b to ..." and 2 gives "2 licenses"; MessageFormat also groups large
     * counts by locale.
     */
    static DeployLicenseResponse success(int numberOfLicenses, String bucketName, JpdId jpdId){
        return new DeployLicenseResponse(true, MessageFormat.format(SUCCESS_MESSAGE, numberOfLicenses, numberOfLicenses == 0 || numberOfLicenses > 1 ? "licenses" : "license", bucketName, jpdId.getValue()));
    }

}
