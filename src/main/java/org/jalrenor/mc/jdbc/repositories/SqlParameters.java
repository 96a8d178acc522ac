/*
 * Holds an ordered, mutable list of values; bind copies them onto a PreparedStatement, turning the
 * zero-based list index into JDBC's one-based parameter index.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Positional values for the "?" placeholders of one statement, in placeholder order; null binds
 * SQL NULL.
 */
@EqualsAndHashCode
@ToString
public final class SqlParameters {
    private final List<Object> values;

    private SqlParameters(List<Object> values) {
        this.values = values;
    }

    public static SqlParameters of(Object... values) {
        // Copies the varargs into an ArrayList, so later set calls change this object and not the
        // caller's array.
        return new SqlParameters(new ArrayList<>(Arrays.asList(values)));
    }

    public static SqlParameters emptySqlParameters() {
        return new SqlParameters(new ArrayList<>());
    }

    /**
     * The index is zero-based and must already exist, otherwise the list throws
     * IndexOutOfBoundsException; returns this so calls can be chained.
     */
    public SqlParameters set(int index, Object value) {
        values.set(index, value);
        return this;
    }

    void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value == null) {
                statement.setNull(i + 1, Types.NULL);
            } else {
                statement.setObject(i + 1, value);
            }
        }
    }
}
