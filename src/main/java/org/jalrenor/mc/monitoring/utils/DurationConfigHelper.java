/*
 * Turns a cluster property into a Duration. getDuration rejects a missing or blank value, trims it
 * and calls parse, which picks ISO-8601 or the short unit form by the first letter. A bad short
 * value fails with an IllegalArgumentException naming the key. A bad ISO value fails with
 * Duration.parse's own DateTimeParseException.
 */
package org.jalrenor.mc.monitoring.utils;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.environment.ClusterProperties;

/**
 * Reads a duration setting: an ISO-8601 duration ("PT30S") or a number with one of the units
 * ms, s, m, h, d ("30s"); a bare number means seconds.
 */
@UtilityClass
public class DurationConfigHelper {

    /**
     * Digits, optional spaces, optional unit. The input is lowercased first, so "30S" and "2 M"
     * match. Signs and decimals do not, so "-5s" and "1.5h" are rejected.
     */
    private static final Pattern SIMPLE = Pattern.compile("^(\\d+)\\s*(ms|s|m|h|d)?$");

    public static Duration getDuration(ClusterProperties clusterProperties, String key) {
        String value = clusterProperties.getValue(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(MessageFormat.format("Missing duration for property ''{0}''", key));
        }
        return parse(key, value.trim());
    }

    static Duration parse(String key, String value) {
        // Any value starting with P or p goes to Duration.parse, which accepts either letter case;
        // "pt30s" gives 30 seconds.
        if (value.toUpperCase(Locale.ROOT).startsWith("P")) {
            return Duration.parse(value);
        }
        Matcher matcher = SIMPLE.matcher(value.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Wrong duration ''{0}'' for property ''{1}''", value, key));
        }
        // A number too long for a long makes parseLong throw NumberFormatException, an
        // IllegalArgumentException whose message lacks the key.
        long amount = Long.parseLong(matcher.group(1));
        // Example: "90" has no unit group, becomes "s" and gives 90 seconds; "90m" gives 90
        // minutes.
        String unit = matcher.group(2) == null ? "s" : matcher.group(2);
        switch (unit) {
            case "ms": return Duration.ofMillis(amount);
            case "m": return Duration.ofMinutes(amount);
            case "h": return Duration.ofHours(amount);
            case "d": return Duration.ofDays(amount);
            default: return Duration.ofSeconds(amount);
        }
    }
}
