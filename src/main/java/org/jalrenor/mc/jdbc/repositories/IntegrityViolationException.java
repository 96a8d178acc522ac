/*
 * Checked failure for a write that broke an integrity constraint; it keeps the SQLException as its
 * cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class IntegrityViolationException extends RepositoryException {

    public IntegrityViolationException(SQLException cause) {
        super(cause);
    }
}
