/*
 * Read-only view of anything that carries a string identifier.
 */
package org.jalrenor.mc.persistence.entity;

public interface Identity {

  String getId();
}
