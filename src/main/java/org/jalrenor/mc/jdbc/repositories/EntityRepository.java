/*
 * Minimal repository contract: insert one entity, which may fail on a duplicate key or a deadlock,
 * and list all entities.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;

public interface EntityRepository<T extends Entity> {

    void create(T entity) throws DuplicateKeyException, TransactionDeadlockException;

    List<T> findAll();
}
