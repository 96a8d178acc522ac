/*
 * Immutable value built via its builder; null fields are rejected, and getJpdId returns the id's
 * plain value.
 */
package org.jalrenor.mc.service.model;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.primitives.JpdId;

@Value
@Builder
public class Jpd {
  @NonNull
  JpdId jpdId;

  @NonNull
  String name;

  public String getJpdId() {
    return jpdId.getValue();
  }

}
