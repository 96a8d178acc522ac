/*
 * Checks that real PostgreSQL errors, raised through JdbcOperations and DatabaseJobRunner, come
 * out as the repository's exception types. Each test gets a fresh TestSchema holding JPD 1 named
 * "a" and topology 1, and the schema is dropped after the test.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import org.jalrenor.mc.jdbc.TestSchema;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Real PostgreSQL errors come out of JdbcOperations as the repository exceptions the jobs rely on.
 */
class SqlExceptionMapperTest {
    /**
     * Shared by setUp and the tests, so a duplicate or incomplete JPD row goes through the same
     * statement.
     */
    private static final String INSERT_JPD = "INSERT INTO mc_jpd (jpd_id, jpd_name, url) VALUES (?, ?, ?)";
    private static final String INSERT_SITE = "INSERT INTO mc_grid_topology_site (id, jpd_id, topology_id, created, modified) VALUES (?, ?, ?, 0, 0)";

    private TestSchema schema;

    @BeforeEach
    void setUp() throws Exception {
        schema = new TestSchema();
        schema.execute(INSERT_JPD, 1L, "a", "http://127.0.0.1/a/");
        schema.execute("INSERT INTO mc_grid_topology (id, topology_key, name, created, modified) VALUES (1, 't', 't', 0, 0)");
    }

    @AfterEach
    void tearDown() throws Exception {
        schema.close();
    }

    @Test
    void uniqueViolationIsDuplicateKeyAndForeignKeyOrNotNullViolationIsIntegrityViolation() throws Exception {
        try (Connection connection = schema.dataSource().getConnection()) {
            JdbcOperations operations = new JdbcOperations(connection);
            // The name "a" already belongs to JPD 1, so a new id with the same name must map to
            // DuplicateKeyException.
            assertThrows(DuplicateKeyException.class, () -> operations.insertOne(INSERT_JPD, SqlParameters.of(2L, "a", "http://127.0.0.1/b/")));
            // JPD 99 does not exist, so the site's foreign key fails.
            assertThrows(IntegrityViolationException.class, () -> operations.insertOne(INSERT_SITE, SqlParameters.of(1L, 99L, 1L)));
            // A null name fails a not-null rule. The test expects it to map to the same
            // IntegrityViolationException as the foreign-key case.
            assertThrows(IntegrityViolationException.class, () -> operations.insertOne(INSERT_JPD, SqlParameters.of(3L, null, "http://127.0.0.1/c/")));
        }
    }

    @Test
    void deletingAJpdOfATopologyFailsWithTheWrappedIntegrityViolation() throws Exception {
        // Links JPD 1 to topology 1, so deleting the JPD then breaks the site's foreign key.
        schema.execute(INSERT_SITE, 1L, 1L, 1L);
        // With RETHROW, the failure comes out as UnrecoverableRepositoryException. Its cause chain
        // is IllegalStateException, then IntegrityViolationException.
        UnrecoverableRepositoryException e = assertThrows(UnrecoverableRepositoryException.class, () -> new DatabaseJobRunner().runJob(
                schema.dataSource(), DatabaseWriteJob.builder()
                        .name("Delete JPD")
                        .main(connection -> new JpdRepository(connection, null).deleteByJpdId(1L))
                        .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                        .build()));
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertInstanceOf(IntegrityViolationException.class, e.getCause().getCause());
    }
}
