/*
 * Keeps one lifecycle-link row per JPD by deleting whatever rows the JPD has and then inserting
 * the new result on the caller's connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.primitives.JpdId;

/**
 * The lifecycle link of each JPD (mc_jpd_lifecycle_link), one row per JPD.
 */
public class JpdFeatureLifecycleLinkRepository {

    private final JdbcOperations operations;

    public JpdFeatureLifecycleLinkRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public void replace(JpdId jpdId, LifecycleLinkResult result)
            throws DuplicateKeyException, IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // The delete runs first so the insert never meets an older row for the same JPD. Both
        // statements share the connection, so whether they commit together depends on that
        // connection's transaction.
        operations.deleteMany("DELETE FROM mc_jpd_lifecycle_link WHERE jpd_id_ref = ?", SqlParameters.of(jpdId.getKey()));
        operations.insertOne("INSERT INTO mc_jpd_lifecycle_link (jpd_id_ref, linked, message) VALUES (?, ?, ?)",
                SqlParameters.of(jpdId.getKey(), result.isLinked(), result.getMessage()));
    }
}
