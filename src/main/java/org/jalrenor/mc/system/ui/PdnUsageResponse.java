/*
 * Immutable response holding download sizes: one overall summary plus a list of per-item entries,
 * each with its own id, name, service id and collect timestamp, and each broken into monthly and
 * yearly totals. Jackson writes field names in snake_case, so downloadSize appears as
 * download_size, except in Month and Year, where it appears as value.
 */
package org.jalrenor.mc.system.ui;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
@RequiredArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class PdnUsageResponse {

    @NonNull Summary summary;
    @NonNull List<Jpd> jpds;

    @Value
    @Builder(builderClassName = "SummaryBuilder")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Summary {

        /**
         * Nested classes have no null checks, so months and years may be null.
         */
        long downloadSize;
        List<Month> months;
        List<Year> years;
    }

    @Value
    @Builder(builderClassName = "JpdBuilder")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Jpd {

        String jpdId;
        String jpdName;
        String serviceId;
        long collectTimestamp;
        long downloadSize;
        List<Month> months;
        List<Year> years;
    }

    @Value
    @Builder(builderClassName = "MonthBuilder")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Month {

        int year;
        int month;

        /**
         * The explicit name overrides the snake_case strategy, giving the keys year, month and
         * value.
         */
        @JsonProperty(value = "value")
        long downloadSize;

        public static Month of(int year, int month, long downloadSize) {
            return new Month(year, month, downloadSize);
        }
    }

    @Value
    @Builder(builderClassName = "YearBuilder")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Year {

        int year;

        @JsonProperty(value = "value")
        long downloadSize;

        /**
         * Like Month.of, this is a shortcut to the all-args constructor that Lombok generates.
         */
        public static Year of(int year, long downloadSize) {
            return new Year(year, downloadSize);
        }
    }
}
