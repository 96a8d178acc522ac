/*
 * run loads the schema script from the classpath and refuses any database whose product name is
 * not PostgreSQL, ignoring case. It then executes the whole script in one call, in a transaction
 * that holds an advisory lock. Any SQLException rolls back and is rethrown wrapped in
 * IllegalStateException.
 */
package org.jalrenor.mc.init;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.springframework.core.io.ClassPathResource;

/**
 * Applies the classpath schema.sql in one transaction; every statement in it may run again on each start.
 */
@Slf4j
@RequiredArgsConstructor
public class Initializer {

    static final String SCHEMA_RESOURCE = "schema.sql";
    private static final String ALLOWED_DATABASE = "PostgreSQL";
    /**
     * Advisory lock key; every node must use the same value for the lock to make concurrent starts
     * wait for each other.
     */
    private static final long SCHEMA_LOCK_ID = 7_391_001L;

    private final NodeIdSupplier nodeIdSupplier;
    private final DataSource dataSource;

    public void run() throws IOException, DbTypeNotAllowedException {
        // Read before connecting, so a missing resource fails with IOException without touching
        // the database.
        String schema = new ClassPathResource(SCHEMA_RESOURCE).getContentAsString(StandardCharsets.UTF_8);
        try (Connection connection = dataSource.getConnection()) {
            String databaseType = connection.getMetaData().getDatabaseProductName();
            if (!ALLOWED_DATABASE.equalsIgnoreCase(databaseType)) {
                throw new DbTypeNotAllowedException(MessageFormat.format(
                        "Database type {0} is not allowed; use {1}", databaseType, ALLOWED_DATABASE));
            }
            log.info("Applying the database schema for node {}", nodeIdSupplier.get());
            // Autocommit is off so the lock, the script and the commit form one transaction;
            // pg_advisory_xact_lock holds the lock until that transaction commits or rolls back.
            connection.setAutoCommit(false);
            try {
                // Nodes starting at the same time apply the schema one after the other.
                try (PreparedStatement lock = connection.prepareStatement("SELECT pg_advisory_xact_lock(?)")) {
                    lock.setLong(1, SCHEMA_LOCK_ID);
                    lock.execute();
                }
                try (Statement statement = connection.createStatement()) {
                    statement.execute(schema);
                }
                connection.commit();
            } catch (SQLException e) {
                // Rolling back also releases the advisory lock before the error reaches the outer
                // handler, which wraps it.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to apply the database schema", e);
        }
    }
}
