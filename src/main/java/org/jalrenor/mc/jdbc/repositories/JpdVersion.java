/*
 * Version string with optional id and jpdId; toBuilder() copies an instance for edits, and version
 * rejects null.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder(toBuilder = true)
final class JpdVersion implements Entity {

    @Nullable
    private EntityId id;

    @Nullable
    private Long jpdId;

    @NonNull
    private String version;
}
