/*
 * Checked failure for a token the platform answered with a 4xx.
 */
package org.jalrenor.mc.clients.auth;

public class InvalidTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
