package org.jalrenor.mc.federation.star;

import java.util.List;
import java.util.SortedSet;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.mc.federation.EntityType;
import org.jalrenor.mc.federation.PermissionFilters;
import org.jalrenor.primitives.JpdId;

/**
 * Federates a source JPD out to each target; a target with no id is not a registered JPD.
 */
@Value
@Builder
public class StarTopologySetup {
    /**
     * Lombok makes the builder throw NullPointerException when any of these four is missing.
     */
    @NonNull
    Instance source;
    @NonNull
    List<Instance> targets;
    @NonNull
    SortedSet<EntityType> entityTypesToSync;
    @NonNull
    PermissionFilters permissionFilters;

    @Value
    @Builder
    public static class Instance {
        /**
         * Null for a target that is not a registered JPD. Such a target is skipped.
         */
        JpdId id;
        String name;
        String url;
    }
}
