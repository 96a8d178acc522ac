/*
 * Looks up and upserts the custom base URL of one JPD, keyed by its numeric id, on a connection
 * supplied by the caller.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Optional;

/**
 * The platform base URL kept for a JPD (mc_custom_jpd_url), one row per JPD.
 */
public class CustomJpdUrlRepository {
    private final JdbcOperations operations;

    public CustomJpdUrlRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    /**
     * An empty Optional comes back both when no row exists and when base_url is null, because the
     * mapped null goes through Optional.ofNullable.
     */
    public Optional<String> findByJpdId(long jpdId) {
        return Optional.ofNullable(operations.queryForObject(
                "SELECT base_url FROM mc_custom_jpd_url WHERE jpd_id_ref = ?", SqlParameters.of(jpdId),
                (rs, rowNum, startColumn) -> rs.getString(startColumn)));
    }

    public void save(long jpdId, String baseUrl) throws IntegrityViolationException, TransactionDeadlockException {
        try {
            // A second save for the same id replaces the URL instead of failing; an integrity
            // violation still reaches the caller.
            operations.update("INSERT INTO mc_custom_jpd_url (jpd_id_ref, base_url) VALUES (?, ?)"
                    + " ON CONFLICT (jpd_id_ref) DO UPDATE SET base_url = EXCLUDED.base_url", SqlParameters.of(jpdId, baseUrl));
        } catch (DuplicateKeyException e) {
            throw new IllegalStateException(e);
        }
    }
}
