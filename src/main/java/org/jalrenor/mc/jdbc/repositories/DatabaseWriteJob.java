package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A named write with its handler for failure. All three fields are required, so the builder
 * rejects a null for any of them.
 */
@Value
@Builder
public class DatabaseWriteJob {
    @NonNull
    String name;
    @NonNull
    Main main;
    @NonNull
    FailureHandler failureHandler;

    @FunctionalInterface
    public interface Main {

        void run(Connection connection) throws RepositoryException;
    }

    /**
     * Gets the repository exception of a failed job: true marks it handled, false makes the job
     * runner throw it as an UnrecoverableRepositoryException.
     */
    @FunctionalInterface
    public interface FailureHandler {

        /**
         * Never handles anything, so every repository exception fails the job.
         */
        FailureHandler RETHROW = e -> false;

        boolean handle(RepositoryException e);
    }
}
