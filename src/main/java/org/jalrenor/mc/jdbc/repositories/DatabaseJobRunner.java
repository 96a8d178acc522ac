/*
 * Each call opens a connection, hands it to the job and closes it with try-with-resources. Write
 * jobs go through runMain, which commits only in transaction mode and rolls back on any failure.
 * The job's failure handler then decides whether a RepositoryException is swallowed.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a job on its own connection from the data source. Read jobs and write jobs alike throw no
 * checked exception: a failure leaves as an UnrecoverableRepositoryException, except what a write
 * job's failure handler throws itself.
 */
@Slf4j
public class DatabaseJobRunner {

    public <T> T runJob(DataSource dataSource, DatabaseReadJob<T> job) {
        try (Connection connection = dataSource.getConnection()) {
            return job.run(connection);
        } catch (UnrecoverableRepositoryException e) {
            // Rethrown as it is, so it is not wrapped a second time.
            throw e;
        } catch (SQLException | RepositoryException | RuntimeException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public void runJob(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            runMain(job, connection, false);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            // The previous auto-commit mode is restored in the finally block, so the connection is
            // handed back in the mode it had.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                runMain(job, connection, true);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void runMain(DatabaseWriteJob job, Connection connection, boolean inTransaction) throws SQLException {
        log.debug("Running database job: {}", job.getName());
        try {
            // The commit happens only after main returns normally; without a transaction, each
            // statement is already committed as it runs.
            job.getMain().run(connection);
            if (inTransaction) {
                connection.commit();
            }
        } catch (RepositoryException e) {
            rollback(job, connection, inTransaction);
            // A handler that returns true ends the job quietly after the rollback. A handler may
            // also throw its own runtime exception, which leaves unwrapped.
            if (!job.getFailureHandler().handle(e)) {
                log.debug("Database job failed: {}", job.getName(), e);
                throw new UnrecoverableRepositoryException(e);
            }
        } catch (UnrecoverableRepositoryException e) {
            rollback(job, connection, inTransaction);
            throw e;
        } catch (RuntimeException e) {
            rollback(job, connection, inTransaction);
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Without a transaction there is nothing to undo, so this does nothing. A failed rollback is
     * only logged, so the original failure still propagates.
     */
    private void rollback(DatabaseWriteJob job, Connection connection, boolean inTransaction) {
        if (!inTransaction) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.warn("Rollback of database job '{}' failed", job.getName(), e);
        }
    }
}
