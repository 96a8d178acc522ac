/*
 * Each method prepares a fresh statement, binds the SqlParameters and closes its own statement and
 * result set; the connection is never closed or committed here. Reads funnel into doQuery, which
 * wraps every SQLException. Writes funnel into update or batchUpdate, where writeException
 * rethrows duplicate-key, integrity and deadlock failures as checked exceptions. The methods
 * ending in One add a row-count check on top.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.jalrenor.mc.jdbc.repositories.SqlExceptionMapper.SQL_EXCEPTION_MAPPER;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Statements on one caller-owned connection, with positional parameters. SQL errors are mapped by
 * {@link SqlExceptionMapper}; a mapped exception that a method does not declare leaves as an
 * UnrecoverableRepositoryException.
 */
public class JdbcOperations {
    /**
     * Owned by the caller, who opens, commits and closes it.
     */
    private final Connection connection;

    public JdbcOperations(Connection connection) {
        this.connection = connection;
    }

    public <T> List<T> query(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        // A max-rows value of 0 means no limit in JDBC.
        return doQuery(sql, parameters, 0, rowMapper);
    }

    /**
     * Extra rows are silently dropped. A negative limit makes setMaxRows throw SQLException, which
     * surfaces as UnrecoverableRepositoryException.
     */
    public <T> List<T> queryWithLimit(String sql, SqlParameters parameters, int limit, RowMapper<T> rowMapper) {
        return doQuery(sql, parameters, limit, rowMapper);
    }

    /**
     * Returns null when there is no row; more than one row is an error.
     */
    public <T> T queryForObject(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        // Fetching at most two rows is enough to detect a second row without reading any more.
        List<T> rows = doQuery(sql, parameters, 2, rowMapper);
        if (rows.size() > 1) {
            throw new UnrecoverableRepositoryException(MessageFormat.format("Expected at most one row for: {0}", sql));
        }
        // A row that maps to null is returned as null too, the same as no row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int update(String sql, SqlParameters parameters)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            // Returns the row count reported by the driver.
            return statement.executeUpdate();
        } catch (SQLException e) {
            // writeException throws the three declared types itself and returns only for other
            // failures, hence the throw here.
            throw writeException(e);
        }
    }

    public void insertOne(String sql, SqlParameters parameters)
            throws DuplicateKeyException, IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // Exactly one row must change: a count of 0 or 2 throws WriteOneRepositoryException
        // carrying the count and the SQL.
        requireOne(update(sql, parameters), sql);
    }

    public void updateOne(String sql, SqlParameters parameters)
            throws DuplicateKeyException, IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // Same check as insertOne; an UPDATE that matches no row fails with a count of 0.
        requireOne(update(sql, parameters), sql);
    }

    public void deleteOne(String sql, SqlParameters parameters)
            throws IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        // Goes through deleteMany, so a duplicate key never leaves as a checked exception.
        requireOne(deleteMany(sql, parameters), sql);
    }

    public int deleteMany(String sql, SqlParameters parameters)
            throws IntegrityViolationException, TransactionDeadlockException {
        try {
            return update(sql, parameters);
        } catch (DuplicateKeyException e) {
            // Treated as unrecoverable, which keeps DuplicateKeyException out of the delete
            // signatures.
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public void insertMany(String sql, List<SqlParameters> parameters)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        // The per-row counts are dropped, and no count check is made.
        batchUpdate(sql, parameters);
    }

    public int[] batchUpdate(String sql, List<SqlParameters> parameters)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        // An empty list returns at once, without preparing a statement.
        if (parameters.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // All rows share one statement; each bound set is added with addBatch, and all are
            // sent in a single executeBatch.
            for (SqlParameters parameter : parameters) {
                parameter.bind(statement);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw writeException(e);
        }
    }

    private <T> List<T> doQuery(String sql, SqlParameters parameters, int maxRows, RowMapper<T> rowMapper) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            // queryForObject passes 2 here, and query passes 0 for no limit.
            statement.setMaxRows(maxRows);
            try (ResultSet rs = statement.executeQuery()) {
                List<T> rows = new ArrayList<>();
                int rowNum = 0;
                while (rs.next()) {
                    // rowNum counts from 0, and the start column is 1 because JDBC columns are
                    // 1-based; mappers read relative to startColumn.
                    rows.add(rowMapper.mapRow(rs, rowNum++, 1));
                }
                return rows;
            }
        } catch (SQLException e) {
            // Read failures are always unrecoverable, whatever type the mapper returns.
            throw new UnrecoverableRepositoryException(map(e));
        }
    }

    private static void requireOne(int count, String sql) throws WriteOneRepositoryException {
        if (count != 1) {
            throw new WriteOneRepositoryException(MessageFormat.format("Expected one row to change but {0} did: {1}", count, sql));
        }
    }

    private UnrecoverableRepositoryException writeException(SQLException e)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        RepositoryException mapped = map(e);
        if (mapped instanceof DuplicateKeyException duplicateKey) {
            throw duplicateKey;
        }
        if (mapped instanceof IntegrityViolationException integrityViolation) {
            throw integrityViolation;
        }
        if (mapped instanceof TransactionDeadlockException deadlock) {
            throw deadlock;
        }
        // Any other mapped failure is returned for the caller to throw.
        return new UnrecoverableRepositoryException(mapped);
    }

    /**
     * The database product name selects the mapping. If the metadata cannot be read, that error is
     * added as suppressed and the mapper gets null.
     */
    private RepositoryException map(SQLException e) {
        String productName;
        try {
            productName = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException metaDataException) {
            e.addSuppressed(metaDataException);
            productName = null;
        }
        return SQL_EXCEPTION_MAPPER.map(e, productName);
    }
}
