/*
 * Builds a repository bound to one given JDBC connection, e.g. ProxyRepository::new.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface RepositoryFactory<R> {

    R create(Connection connection);
}
