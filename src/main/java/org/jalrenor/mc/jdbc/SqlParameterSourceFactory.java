/*
 * Builds Spring named-parameter sources either from a map or from alternating name and value
 * arguments.
 */
package org.jalrenor.mc.jdbc;

import java.text.MessageFormat;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

@UtilityClass
public class SqlParameterSourceFactory {

    public static SqlParameterSource parameterSource(Map<String, ?> parameters) {
        return new MapSqlParameterSource(parameters);
    }

    /**
     * Named parameters from pairs: name, value, name, value, ... Values may be null.
     */
    public static SqlParameterSource parameterSource(Object... namesAndValues) {
        // An odd count, three arguments for example, is rejected instead of silently dropping the
        // last name.
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Expected name and value pairs but got {0} arguments.", namesAndValues.length));
        }
        MapSqlParameterSource source = new MapSqlParameterSource();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A name that is not a String throws ClassCastException, and a repeated name keeps the
            // later value because addValue overwrites it.
            source.addValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return source;
    }
}
