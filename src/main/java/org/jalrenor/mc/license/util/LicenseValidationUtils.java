package org.jalrenor.mc.license.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class LicenseValidationUtils {

    /**
     * Tried in this order. The last pattern takes offsets such as +0000 without a colon.
     */
    private static final List<DateTimeFormatter> DATE_TIME_FORMATS = List.of(
            DateTimeFormatter.ISO_ZONED_DATE_TIME,
            DateTimeFormatter.ISO_OFFSET_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z"));

    /**
     * True while the bucket's valid date has not passed at the given local time. A date without a
     * time is valid through that whole day. A missing or unreadable date is not valid.
     */
    public static boolean isLicenseBucketValidAt(LocalDateTime at, String validDate) {
        // A time equal to the end still counts as valid.
        return parseValidUntil(validDate)
                .map(validUntil -> !at.isAfter(validUntil))
                .orElse(false);
    }

    private static Optional<LocalDateTime> parseValidUntil(String validDate) {
        if (validDate == null || validDate.isBlank()) {
            return Optional.empty();
        }
        String value = validDate.trim();
        for (DateTimeFormatter format : DATE_TIME_FORMATS) {
            try {
                // The time given is local to the system zone, so the parsed instant is moved into
                // that zone before comparing.
                ZonedDateTime zoned = OffsetDateTime.parse(value, format).atZoneSameInstant(ZoneId.systemDefault());
                return Optional.of(zoned.toLocalDateTime());
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        try {
            // A value without an offset is taken as already in the system zone.
            return Optional.of(LocalDateTime.parse(value));
        } catch (DateTimeParseException e) {
            // try a plain date
        }
        try {
            // A plain date lasts to its last nanosecond. Day D ends at D T23:59:59.999999999.
            return Optional.of(LocalDate.parse(value).plusDays(1).atStartOfDay().minusNanos(1));
        } catch (DateTimeParseException e) {
            log.warn("Unreadable license valid date: {}", value);
            return Optional.empty();
        }
    }
}
