package org.jalrenor.mc.service.exception;

/**
 * A failure of a service call that the caller can be told about.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
