/*
 * Creates a repository for a given connection and id generator.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface IdGeneratingRepositoryFactory<R> {

    R create(Connection connection, IdGenerator idGenerator);
}
