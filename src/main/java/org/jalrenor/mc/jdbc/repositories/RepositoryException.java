/*
 * Checked repository failure that wraps either a JDBC SQLException or a plain message.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class RepositoryException extends Exception {

    public RepositoryException(SQLException cause) {
        super(cause);
    }

    public RepositoryException(String message) {
        super(message);
    }
}
