/*
 * Checked exception for a failed license deployment: one constructor takes a ready message, the
 * other builds one from the bucket identifier, JPD id value and a detail, keeping the cause.
 */
package org.jalrenor.mc.bucket;

import java.text.MessageFormat;

import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.primitives.JpdId;

public class DeployLicenseException extends Exception {
    private static final String CANNOT_DEPLOY_LICENSES = "Cannot deploy licenses from bucket {0} to {1}: {2}";

    public DeployLicenseException(LicenseBucket licenseBucket, JpdId jpdId, String message, Throwable cause) {
        super(MessageFormat.format(CANNOT_DEPLOY_LICENSES, licenseBucket.getIdentifier(), jpdId.getValue(), message), cause);
    }

    public DeployLicenseException(String message) {
        super(message);
    }

}
