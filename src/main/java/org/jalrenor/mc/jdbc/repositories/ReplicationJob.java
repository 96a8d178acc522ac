/*
 * Holds one replication job's record: the replication it belongs to, when it started, its status
 * and strategy, plus optional completion, duration, size, count and rate figures. Lombok generates
 * the builder, getters, void setters, equals, hashCode and toString.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Data @Builder
@Accessors(fluent=false, chain = false)
class ReplicationJob implements Entity {

  @Nullable
  private EntityId id;

  private EntityId replicationRef;

  private Long started;

  private Status status;

  @Nullable private Long lastCompleted;

  @Nullable private Long duration;

  @Nullable private Long size;

  @Nullable private Integer successCount;

  @Nullable private Integer failedCount;

  @Nullable private Integer transferRate;

  @Nullable private Strategy strategy;

  enum Status {
    RUNNING,
    STOPPED,
    FAILED,
    FINISHED
  }

  enum Strategy {
    FULL,
    INCREMENTAL,
    EVENT_BASED
  }

}
