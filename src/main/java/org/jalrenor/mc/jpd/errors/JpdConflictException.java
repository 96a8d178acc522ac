/*
 * Conflict errors about a stored JPD, built either from a message or from a cause.
 */
package org.jalrenor.mc.jpd.errors;

import org.jalrenor.mc.service.AlreadyExistsException;

/**
 * Answered with 409 by the AlreadyExistsException mapper.
 */
public class JpdConflictException extends AlreadyExistsException {

    public JpdConflictException(String message) {
        super(message);
    }

    /**
     * The cause must not be null, because its message is read before initCause.
     */
    public JpdConflictException(Throwable cause) {
        super("The JPD conflicts with a stored one: " + cause.getMessage());
        initCause(cause);
    }
}
