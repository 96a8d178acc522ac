/*
 * Immutable value for one cluster property row, built with a builder; key and visibility must be
 * non-null, while value may be null.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.mc.environment.PropertyVisibility;

@Value
@Builder
public class ClusterProperty {
    @NonNull
    String key;
    String value;
    @NonNull
    PropertyVisibility visibility;
}
