/*
 * Static check that reports whether any argument is non-null; with no arguments it returns false.
 */
package org.jalrenor.mc.jdbc;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/**
 * A helper class for SQL queries.
 */
@UtilityClass
public final class SqlHelper {

    public static boolean atLeastOneIsNotNull(final Object... objects) {
        return Stream.of(objects).anyMatch(Objects::nonNull);
    }
}
