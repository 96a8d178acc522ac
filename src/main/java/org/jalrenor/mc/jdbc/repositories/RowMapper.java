/*
 * Maps the current result-set row, reading from column startColumn on, to one object.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface RowMapper<T> {

    T mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException;
}
