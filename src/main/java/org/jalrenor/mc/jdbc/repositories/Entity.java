/*
 * Row type that carries an EntityId, which can be read and replaced.
 */
package org.jalrenor.mc.jdbc.repositories;

public interface Entity {

    EntityId getId();

    void setId(EntityId id);
}
