package org.jalrenor.mc.federation;

/**
 * Stops a federation setup before any configuration is pushed.
 */
public class FederationConfigInterruptedException extends Exception {
    /**
     * Checked, so every step that can stop a setup must declare it.
     */
    public FederationConfigInterruptedException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as a failed pull, for the log.
     */
    public FederationConfigInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
