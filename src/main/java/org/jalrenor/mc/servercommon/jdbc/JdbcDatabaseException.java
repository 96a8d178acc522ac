/*
 * Unchecked wrapper for failed database operations.
 */
package org.jalrenor.mc.servercommon.jdbc;

/**
 * A database access failure.
 */
public class JdbcDatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed message for when no cause is available.
     */
    public JdbcDatabaseException() {
        super("Database operation failed.");
    }

    /**
     * The message becomes the cause's toString(), as RuntimeException(Throwable) sets it.
     */
    public JdbcDatabaseException(Throwable cause) {
        super(cause);
    }

    public JdbcDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
