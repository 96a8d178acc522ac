/*
 * An Identity whose id can also be assigned after construction.
 */
package org.jalrenor.mc.persistence.entity;

public interface Entity extends Identity {

  void setId(String id);
}
