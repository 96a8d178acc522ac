/*
 * Managed-license error for a license release that fails.
 */
package org.jalrenor.mc.service.exception;

public class LicenseReleasingException extends ManagedLicenseException {

    public LicenseReleasingException(String message) {
        super(message);
    }
}
