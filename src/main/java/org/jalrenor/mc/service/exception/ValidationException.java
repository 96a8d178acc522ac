/*
 * Service exception built from a message alone, with a fixed serial version.
 */
package org.jalrenor.mc.service.exception;

public class ValidationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
