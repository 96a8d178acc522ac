/*
 * RepositoryException for a transaction deadlock, always wrapping the causing SQLException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class TransactionDeadlockException extends RepositoryException {

    public TransactionDeadlockException(SQLException cause) {
        super(cause);
    }
}
