/*
 * Converts between EntityType and EntityTypeDto by constant name, so each constant must exist
 * under the same name in both enums; otherwise valueOf throws IllegalArgumentException.
 */
package org.jalrenor.mc.federation.ui;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.federation.EntityType;

@UtilityClass
public class EntityTypeDtoTranslator {

    /**
     * Unlike toServiceObj, a null set here throws NullPointerException from forEach.
     */
    public static SortedSet<EntityTypeDto> toDto(SortedSet<EntityType> entityTypes) {
        SortedSet<EntityTypeDto> result = new TreeSet<>();
        entityTypes.forEach(entityType -> result.add(EntityTypeDto.valueOf(entityType.name())));
        return result;
    }

    /**
     * With nullIfEmpty an empty (or null) set becomes null, which stands for the default entity types.
     */
    public static Set<EntityType> toServiceObj(SortedSet<EntityTypeDto> entityTypes, boolean nullIfEmpty) {
        if (entityTypes == null || entityTypes.isEmpty()) {
            return nullIfEmpty ? null : new TreeSet<>();
        }
        // A sorted TreeSet is returned although the declared type is Set, so callers iterate in
        // the enum's declaration order.
        SortedSet<EntityType> result = new TreeSet<>();
        entityTypes.forEach(entityType -> result.add(EntityType.valueOf(entityType.name())));
        return result;
    }
}
