/*
 * Formats the JVM's default Joda time zone for a given instant, as an offset string or a zone ID.
 */
package org.jalrenor.mc.service.utils;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Slf4j
@UtilityClass
public class DateTimeUtils {
    /**
     * In Joda the "ZZ" pattern prints the offset with a colon, such as +02:00.
     */
    private static final DateTimeFormatter OFFSET_PATTERN = DateTimeFormat.forPattern("ZZ");

    public static String getOffset(long now) {
        return OFFSET_PATTERN.print(now);
    }

    public static String getTimeZoneId(long millis) {
        // The zone comes from Joda's default zone, so the millis value does not change the ID
        // returned.
        return new DateTime(millis).getZone().getID();
    }
}
