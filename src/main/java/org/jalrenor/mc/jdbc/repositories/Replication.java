/*
 * Records a PUSH or PULL replication of a repository key from a source JPD via a URL; Lombok
 * generates accessors and a builder.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.primitives.JpdId;

@Data
@Builder
class Replication implements Entity {
  @Nullable
  private EntityId id;
  private JpdId sourceJpd;
  @Nullable
  private JpdId targetJpd;
  private String url;
  private String repoKey;
  private ReplicationType replicationType;
  private boolean enabled;

  enum ReplicationType {
    PUSH, PULL
  }
}
