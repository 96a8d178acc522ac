package org.jalrenor.mc.jdbc;

import java.util.Collection;
import java.util.List;

import org.jalrenor.mc.persistence.entity.Entity;
import org.jalrenor.mc.service.aspect.McTransactional;

/**
 * Repository of one entity type, addressed by a String id.
 */
public interface BaseRepository<E extends Entity> {

    E save(E entity);

    /**
     * Saves all in one transaction: either every entity is stored or none.
     */
    @McTransactional
    default void save(Collection<? extends E> entities) {
        // One save call per entity, in iteration order; an empty collection writes nothing.
        for (E entity : entities) {
            save(entity);
        }
    }

    boolean exists(String id);

    List<E> findAll();

    long count();

    void delete(String id);
}
