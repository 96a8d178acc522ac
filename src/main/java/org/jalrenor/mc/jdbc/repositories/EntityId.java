/*
 * Immutable wrapper around a non-null string id, created through of; toString returns the raw
 * string.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.NonNull;
import lombok.Value;

@Value(staticConstructor = "of")
public class EntityId {
    @NonNull
    String impl;

    @Override
    public String toString() {
        return impl;
    }
}
