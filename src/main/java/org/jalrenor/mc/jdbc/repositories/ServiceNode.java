/*
 * Records one node of a service and its online or offline state; Lombok rejects a null service
 * reference, node id or state.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@Builder
@Accessors(fluent=false, chain = false)
final class ServiceNode implements Entity {

  private EntityId id;

  @NonNull
  private String serviceIdRef;

  @NonNull
  private String nodeId;

  @NonNull
  private ServiceNodeState state;

}
