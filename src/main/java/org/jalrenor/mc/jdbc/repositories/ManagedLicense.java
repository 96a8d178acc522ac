/*
 * Holds one license record with its key, the key's hash, bucket id and state; Lombok adds
 * accessors, equality and a builder that can copy.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
class ManagedLicense implements Entity {
  private EntityId id;
  private EntityId bucketId;
  private String licenseHash;
  private String licenseKey;
  @Nullable
  private String instanceName;
  private ManagedLicenseState state;

  enum ManagedLicenseState {
    IN_USE, AVAILABLE, ACQUIRED
  }
}
