/*
 * Reads and writes cluster property rows on a connection supplied by the caller, through
 * JdbcOperations. Every statement uses the same three-column order, and mapRow reads that order
 * back by position. create expects the key to be new, while update writes whether or not the key
 * exists.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.environment.PropertyVisibility;

/**
 * Cluster properties (mc_cluster_property), one row per key.
 */
public class ClusterPropertyRepository {
    /**
     * The column order must stay key, value, visibility, because mapRow reads them at startColumn,
     * +1 and +2.
     */
    private static final String SELECT = "SELECT property_key, property_value, visibility FROM mc_cluster_property";

    private final JdbcOperations operations;

    public ClusterPropertyRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<ClusterProperty> findAll() {
        // Sorted by key so the order is stable; an empty table gives an empty list.
        return operations.query(SELECT + " ORDER BY property_key", SqlParameters.emptySqlParameters(), ClusterPropertyRepository::mapRow);
    }

    public Optional<ClusterProperty> findByKey(String key) {
        // queryForObject returns null when no row matches, which becomes an empty Optional; two
        // rows for one key fail as UnrecoverableRepositoryException.
        return Optional.ofNullable(operations.queryForObject(SELECT + " WHERE property_key = ?", SqlParameters.of(key),
                ClusterPropertyRepository::mapRow));
    }

    public void create(ClusterProperty property) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            // Visibility is stored as the enum name. A duplicate key reaches the caller; an
            // integrity violation, or a row count other than one, is wrapped in
            // IllegalStateException.
            operations.insertOne("INSERT INTO mc_cluster_property (property_key, property_value, visibility) VALUES (?, ?, ?)",
                    SqlParameters.of(property.getKey(), property.getValue(), property.getVisibility().name()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the value and visibility of the key, adding the row when the key is not stored yet.
     */
    public void update(ClusterProperty property) throws TransactionDeadlockException {
        try {
            // A clash on property_key becomes an update rather than an error, so the remaining
            // duplicate-key and integrity failures are wrapped as IllegalStateException; only a
            // deadlock reaches the caller.
            operations.update("INSERT INTO mc_cluster_property (property_key, property_value, visibility) VALUES (?, ?, ?)"
                            + " ON CONFLICT (property_key) DO UPDATE SET property_value = EXCLUDED.property_value, visibility = EXCLUDED.visibility",
                    SqlParameters.of(property.getKey(), property.getValue(), property.getVisibility().name()));
        } catch (DuplicateKeyException | IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stored visibility that is not a PropertyVisibility name makes valueOf throw
     * IllegalArgumentException.
     */
    private static ClusterProperty mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        return ClusterProperty.builder()
                .key(rs.getString(startColumn))
                .value(rs.getString(startColumn + 1))
                .visibility(PropertyVisibility.valueOf(rs.getString(startColumn + 2)))
                .build();
    }
}
