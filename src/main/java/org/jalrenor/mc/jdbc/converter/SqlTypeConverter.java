/*
 * Converts between Java values and the forms stored in SQL columns. JSON is stored as bytes
 * through Jackson, booleans as integers, and date-times as epoch milliseconds in the JVM default
 * zone. Byte, encrypted-string and boolean helpers hand off to a static converter of the same name
 * in another package. The JSON, boolean and date readers take a ResultSet and a column label and
 * return null for SQL NULL, and toJson and both toLong methods return null for null input. It also
 * builds upper-case LIKE patterns from * and ? wildcards.
 */
package org.jalrenor.mc.jdbc.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import org.jalrenor.mc.servercommon.jdbc.JdbcDatabaseException;
import org.springframework.stereotype.Component;

@Component
public class SqlTypeConverter {

    /**
     * Placed before literal underscores in LIKE patterns; the SQL using the pattern must declare
     * ESCAPE '@' for them to match literally.
     */
    private static final char LIKE_ESCAPE_CHAR = '@';
    private final ZoneId zoneId;
    private final ObjectMapper objectMapper;

    public SqlTypeConverter(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // The zone is read once at construction, so later changes to the JVM default zone do not
        // affect this instance.
        this.zoneId = ZoneId.systemDefault();
    }

    public String parseByteArray(final ResultSet rs, final String columnName) throws SQLException {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.parseByteArray(rs.getBytes(columnName));
    }

    public byte[] toBytes(final String value) {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toBytes(value);
    }

    <T> T parseJson(ResultSet rs, String columnName, Class<T> type) throws SQLException {
        byte[] bytes = rs.getBytes(columnName);
        // Null and zero-length column values both read as null instead of reaching Jackson.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        try {
            return objectMapper.readValue(bytes, type);
        } catch (IOException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    <T> T parseJson(ResultSet rs, String columnName, TypeReference<T> type) throws SQLException {
        byte[] bytes = rs.getBytes(columnName);
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        try {
            return objectMapper.readValue(bytes, type);
        } catch (IOException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    public byte[] toJson(final Object value) {
        if (value != null) {
            try {
                return objectMapper.writeValueAsBytes(value);
            } catch (JsonProcessingException e) {
                throw new JdbcDatabaseException(e);
            }
        } else {
            return null;
        }
    }

    public Boolean parseBoolean(final ResultSet rs, final String columnLabel) throws SQLException {
        // getInt returns 0 for SQL NULL, so only wasNull tells NULL apart from a stored 0.
        int value = rs.getInt(columnLabel);
        if (rs.wasNull()) {
            return null;
        }
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.parseBoolean(value);
    }

    public Integer toInteger(final Boolean value) {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toInteger(value);
    }

    public LocalDate parseDate(final ResultSet rs, final String columnLabel) throws SQLException {
        // Reads the column as epoch milliseconds and keeps only the date part in the stored zone.
        return Optional.ofNullable(parseDateTime(rs, columnLabel)).map(LocalDateTime::toLocalDate).orElse(null);
    }

    public LocalDateTime parseDateTime(final ResultSet rs, final String columnLabel) throws SQLException {
        // getLong yields 0 for SQL NULL; without the wasNull check a NULL would become the epoch
        // instant.
        long value = rs.getLong(columnLabel);
        if (rs.wasNull()) {
            return null;
        }
        // Example: 86400000 in zone UTC gives 1970-01-02T00:00.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(value), zoneId);
    }

    public Long toLong(final LocalDate localDate) {
        // A date is stored as the millisecond of its midnight in the stored zone, so parseDate
        // reads it back as the same date while the zone is unchanged.
        return Optional.ofNullable(localDate).map(LocalDate::atStartOfDay).map(this::toLong).orElse(null);
    }

    public Long toLong(final LocalDateTime localDateTime) {
        // Example: 1970-01-02T00:00 in zone UTC gives 86400000, the inverse of parseDateTime.
        return Optional.ofNullable(localDateTime)
                .map(value -> value.atZone(zoneId).toInstant().toEpochMilli())
                .orElse(null);
    }

    public String parseEncrypted(final ResultSet rs, final String columnLabel) throws SQLException {
        // Reads the column as text and hands it to the string overload.
        return parseEncrypted(rs.getString(columnLabel));
    }

    public String parseEncrypted(final String encrypted) {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.parseEncrypted(encrypted);
    }

    public String toEncrypted(final String value) {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toEncrypted(value);
    }

    public boolean isEncrypted(final String value) {
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.isEncrypted(value);
    }

    /**
     * Maps * to %, ? to _, escapes literal underscores and adds % at each end where missing, so
     * the result matches anywhere in the value. Example: ab_c*? becomes AB_C*?, then AB@_C*?,
     * AB@_C%?, AB@_C%_ and finally %AB@_C%_%.
     */
    String convertToUpperLikePattern(String namePattern) {
        // This method is returning the upper case pattern to perform a query of the type:
        // select * from table where UPPER(field_name) like pattern
        if (namePattern.isEmpty()) {
            // An empty input matches every value.
            return "%";
        }
        namePattern = namePattern.toUpperCase();
        // Literal underscores are escaped before ? is mapped to _, so the wildcard underscores
        // produced two lines below stay unescaped.
        namePattern = namePattern.replace("_", LIKE_ESCAPE_CHAR + "_");
        namePattern = namePattern.replace("*", "%");
        namePattern = namePattern.replace("?", "_");
        if (!namePattern.startsWith("%")) {
            namePattern = "%" + namePattern;
        }
        if (!namePattern.endsWith("%")) {
            namePattern = namePattern + "%";
        }
        return namePattern;
    }
}
