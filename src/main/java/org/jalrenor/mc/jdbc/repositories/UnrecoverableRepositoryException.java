/*
 * Unchecked repository failure, built from a message or from any cause, so callers need not
 * declare it.
 */
package org.jalrenor.mc.jdbc.repositories;

public class UnrecoverableRepositoryException extends RuntimeException {

    public UnrecoverableRepositoryException(String message) {
        super(message);
    }

    public UnrecoverableRepositoryException(Throwable cause) {
        super(cause);
    }
}
