/*
 * Entity kinds to sync; all() gives a new set of every kind, in declaration order.
 */
package org.jalrenor.mc.federation;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public enum EntityType {
    USERS,
    GROUPS,
    PERMISSIONS,
    TOKENS;

    public static SortedSet<EntityType> all() {
        return new TreeSet<>(Arrays.asList(values()));
    }
}
