package org.jalrenor.mc.common.util;

import java.util.Collection;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CollectionUtils {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when both hold the same elements with the same counts, in any order; two nulls are
     * equal, and null equals an empty collection.
     */
    public static boolean isEqualCollection(Collection<?> first, Collection<?> second) {
        // A null or empty side is decided here, so the commons call only ever sees two non-empty
        // collections.
        if (isNullOrEmpty(first) || isNullOrEmpty(second)) {
            return isNullOrEmpty(first) && isNullOrEmpty(second);
        }
        return org.apache.commons.collections4.CollectionUtils.isEqualCollection(first, second);
    }
}
