/*
 * Failure that is not a RestException, such as an unreadable answer or an unencodable body.
 */
package org.jalrenor.mc.clients.rest;

public class UnrecoverableClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnrecoverableClientException(String message) {
        super(message);
    }

    public UnrecoverableClientException(Throwable cause) {
        super(cause);
    }

    public UnrecoverableClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
