package org.jalrenor.mc.system.internal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * This class represent the data structured used by pdn monitoring to visualize usage based on category.
 *
 * Example data structured:
 * <pre><code>
 *       PdnUsageResponse {
 *           "summary": {
 *             "download_size": 6,
 *             "months": [
 *               {
 *                 "year": 2019,
 *                 "month": 1,
 *                 "value": 3
 *               },
 *               {
 *                 "year": 2019,
 *                 "month": 2,
 *                 "value": 1
 *               },
 *               {
 *                 "year": 2019,
 *                 "month": 3,
 *                 "value": 2
 *               }
 *             ],
 *             "years": [
 *               {
 *                 "year": 2019,
 *                 "value": 6
 *               }
 *             ]
 *           },
 *           "jpds": [
 *             {
 *               "jpd_id": "jp101",
 *               "jpd_name": "demo-jpd",
 *               "service_id": "artifactory@01sampleserviceid0000000000",
 *               "collect_timestamp": 1578554962,
 *               "download_size": 6,
 *               "months": [
 *                 {
 *                   "year": 2019,
 *                   "month": 1,
 *                   "value": 3
 *                 },
 *                 {
 *                   "year": 2019,
 *                   "month": 2,
 *                   "value": 1
 *                 },
 *                 {
 *                   "year": 2019,
 *                   "month": 3,
 *                   "value": 2
 *                 }
 *               ],
 *               "years": [
 *                 {
 *                   "year": 2019,
 *                   "value": 6
 *                 }
 *               ]
 *             }
 *           ]
 *         }
 *         </code>
 *         </pre>
 */
@Value
@Builder
@SuppressWarnings("java:S6218")
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class PdnUsageResponse {

    /**
     * Lombok checks this in both the constructor and the builder, throwing NullPointerException
     * when it is null.
     */
    @NonNull //The summarized usage of all jpds within the organization based on time units
    Summary summary;

    @NonNull//The usage report for every jpd within the organization based on time units
    @Singular
    List<Jpd> jpds;

    /**
     * Fields serialize in snake_case, for example jpdId as jpd_id and collectTimestamp as
     * collect_timestamp.
     */
    @Value
    @Builder
    @SuppressWarnings("java:S6218")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Jpd {

        String jpdId;

        String jpdName;

        String serviceId;

        /**
         * Primitive, so a value left unset in the builder is 0 rather than null.
         */
        long collectTimestamp;

        /**
         * Sum of download usage of this jpd
         */
        long downloadSize;

        /**
         * No null check here, because the mapper passes a null repository list through as null.
         */
        List<Month> months;
        List<Year> years;
    }

    @Value
    @Builder
    @SuppressWarnings("java:S6218")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Summary {

        /**
         * Sum of download usage across all jpds within the organization
         */
        long downloadSize;
        List<Month> months;
        List<Year> years;
    }

    @Value
    @Builder
    @SuppressWarnings("java:S6218")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Month {

        int year, month;

        /**
         * Serialized as value, overriding the snake_case name. Month.of(2019, 1, 3) writes
         * {"year":2019,"month":1,"value":3}.
         */
        @JsonProperty("value")
        long downloadSize;

        public static Month of(int year, int month, long downloadSize) {
            return Month.builder().year(year).month(month).downloadSize(downloadSize).build();
        }

    }

    @Value
    @Builder
    @SuppressWarnings("java:S6218")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Year {

        int year;

        /**
         * Also written as value, so Year.of(2019, 6) gives {"year":2019,"value":6}.
         */
        @JsonProperty("value") long downloadSize;

        public static Year of(int year, long downloadSize) {
            return Year.builder().year(year).downloadSize(downloadSize).build();
        }

    }
}
