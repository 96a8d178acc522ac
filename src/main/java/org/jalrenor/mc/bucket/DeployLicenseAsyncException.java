/*
 * Unchecked exception that only wraps a given cause, so callers need not declare it.
 */
package org.jalrenor.mc.bucket;

public class DeployLicenseAsyncException extends RuntimeException {

    public DeployLicenseAsyncException(Throwable cause) {
        super(cause);
    }
}
