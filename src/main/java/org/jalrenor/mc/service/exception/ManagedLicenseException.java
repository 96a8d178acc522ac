/*
 * Parent of license errors; package-private constructor keeps subclasses here.
 */
package org.jalrenor.mc.service.exception;

public abstract class ManagedLicenseException extends ServiceException {
    ManagedLicenseException(String message) {
        super(message);
    }
}
