package org.jalrenor.mc.clients.rest;

import lombok.Getter;

/**
 * A remote call that failed: the server answered with an error status, or could not be reached (status 0).
 */
@Getter
public class RestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * 0 when no HTTP answer came: unreachable, timed out, or a wrapped cause.
     */
    private final int statusCode;

    public RestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }
}
