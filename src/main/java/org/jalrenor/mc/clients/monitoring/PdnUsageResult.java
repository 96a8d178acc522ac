/*
 * Holds the PDN usage JSON from a JPD, read with snake_case keys such as collect_timestamp and
 * download_size, with unknown keys ignored. The overall total sits at the top, and the months and
 * years lists split it by calendar period.
 */
package org.jalrenor.mc.clients.monitoring;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A JPD's PDN download usage: its total, and per month and year; collectTimestamp in epoch seconds.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PdnUsageResult {
    String serviceId;
    /**
     * Primitive long: a missing key leaves 0, so an absent value cannot be told apart from a zero
     * one; the same holds for downloadSize.
     */
    long collectTimestamp;
    long downloadSize;
    @Singular
    List<Month> months;
    @Singular
    List<Year> years;

    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Month {
        /**
         * A month entry is identified by year and month together, so the same month in two years
         * gives two entries.
         */
        int year;
        int month;
        long downloadSize;
    }

    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Year {
        int year;
        long downloadSize;
    }
}
