/*
 * Checked failure for a write that broke a unique key; it keeps the SQLException as its cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class DuplicateKeyException extends RepositoryException {

    public DuplicateKeyException(SQLException cause) {
        super(cause);
    }
}
