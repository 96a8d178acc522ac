/*
 * Deletes every token stored for an exact base URL string; unlike the service and tag
 * repositories, it passes integrity violations on to the caller.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * Access tokens held for JPD base URLs (mc_token).
 */
public class TokenRepository {

    private final JdbcOperations operations;

    public TokenRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public void deleteByJpdBaseUrl(String jpdBaseUrl) throws IntegrityViolationException, TransactionDeadlockException {
        operations.deleteMany("DELETE FROM mc_token WHERE jpd_base_url = ?", SqlParameters.of(jpdBaseUrl));
    }
}
