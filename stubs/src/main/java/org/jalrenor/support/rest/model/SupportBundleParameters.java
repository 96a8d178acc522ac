// Stands for the maker's support library: which sections a support bundle holds.
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleParameters {
    @Builder.Default
    private boolean configuration = true;
    @Builder.Default
    private boolean system = true;
    @Builder.Default
    private Logs logs = new Logs();
    @Builder.Default
    private ThreadDump threadDump = new ThreadDump();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Logs {
        private boolean include = true;
        /** First day of logs to include; null means no lower bound. */
        private LocalDate startDate;
        /** Last day of logs to include; null means no upper bound. */
        private LocalDate endDate;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ThreadDump {
        private int count = 1;
        private long interval = 0;
    }
}
