/*
 * Unchecked error for a failed encrypted-file generation on bucket download, keeping the bucket
 * identifier in the message and the cause.
 */
package org.jalrenor.mc.service.exception;

import java.text.MessageFormat;

public class LicenseBucketDownloadException extends RuntimeException {
    private static final String message = "Download failed: Error occurred while generating encrypted file for bucket {0}.";
    public LicenseBucketDownloadException(String bucketIdentifier, Throwable cause) {
        super(MessageFormat.format(message, bucketIdentifier), cause);
    }
}
