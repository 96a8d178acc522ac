/*
 * Builds comma-separated SQL fragments from column names. For example, [a, b] gives "a, b"; with
 * the prefix "t." it gives "t.a, t.b"; and as an update list it gives "a=?, b=?".
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SqlHelper {

    public static String toCsvString(List<String> columns) {
        return String.join(", ", columns);
    }

    public static String toCsvString(List<String> columns, String prefix) {
        return columns.stream().map(column -> prefix + column).collect(Collectors.joining(", "));
    }

    public static String toUpdateCsvString(List<String> columns) {
        return columns.stream().map(column -> column + "=?").collect(Collectors.joining(", "));
    }
}
