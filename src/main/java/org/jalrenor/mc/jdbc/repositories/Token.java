/*
 * Holds a stored token value keyed by base URL and service type, with Lombok generating accessors,
 * builder and equality.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@Builder
final class Token implements Entity {

    /**
     * Excluded from equality, so tokens with matching fields compare equal whether or not an id is
     * assigned.
     */
    @EqualsAndHashCode.Exclude
    private EntityId id;
    /**
     * Lombok null checks make the builder and setters throw NullPointerException on null.
     */
    @NonNull
    private String jpdBaseUrl;
    @NonNull
    private ServiceType serviceType;
    @NonNull
    private String value;
}
