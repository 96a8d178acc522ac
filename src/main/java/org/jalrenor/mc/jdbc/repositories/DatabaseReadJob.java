/*
 * Work that DatabaseJobRunner runs on a connection it opens, returning a value; the runner wraps
 * checked failures as UnrecoverableRepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface DatabaseReadJob<T> {

    T run(Connection connection) throws RepositoryException, SQLException;
}
