/*
 * Managed-license error for a license that cannot be acquired.
 */
package org.jalrenor.mc.service.exception;

public class LicenseAcquireException extends ManagedLicenseException {

    public LicenseAcquireException(String message) {
        super(message);
    }

}
