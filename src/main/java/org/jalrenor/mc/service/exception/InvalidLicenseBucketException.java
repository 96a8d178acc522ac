/*
 * Rejects re-adding a bucket whose new version has different licenses, reported as an HTTP 409
 * Conflict client error.
 */
package org.jalrenor.mc.service.exception;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.text.MessageFormat;

public class InvalidLicenseBucketException extends ClientErrorException {

    private static final String MESSAGE = "The bucket {0} has already been added but this version does not contain the same licenses as the" +
            " previously imported version. Please contact the sales department for further assistance.";

    /**
     * The bucket identifier fills the {0} placeholder.
     */
    public InvalidLicenseBucketException(String bucketIdentifier) {
        super(MessageFormat.format(MESSAGE, bucketIdentifier), Response.Status.CONFLICT);
    }
}
