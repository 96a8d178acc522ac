/*
 * The two states a service node can be in.
 */
package org.jalrenor.mc.jdbc.repositories;

enum ServiceNodeState {
  ONLINE,
  OFFLINE
}
