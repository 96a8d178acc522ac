/*
 * Describes one service by reference, service id and type, with version and revision alongside.
 * Lombok makes the builder and setters reject null for the three non-null fields with
 * NullPointerException.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@Builder
@Accessors(fluent=false, chain = false)
final class Service implements Entity {

  private EntityId id;

  @NonNull
  private Long jpdIdRef;

  @NonNull
  private String serviceId;

  @NonNull
  private ServiceType type;

  // version and revision do not take part in equality
  @EqualsAndHashCode.Exclude
  private String version;

  @EqualsAndHashCode.Exclude
  private String revision;

}
