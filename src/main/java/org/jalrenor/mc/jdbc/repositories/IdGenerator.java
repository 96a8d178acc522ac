/*
 * Source of numeric ids, one per call to nextId.
 */
package org.jalrenor.mc.jdbc.repositories;

public interface IdGenerator {

    long nextId();
}
