/*
 * Describes one service log event as JSON fields, filled in by ServiceEntryLog. Lower-case naming
 * turns logLevel into "loglevel", while the explicit names give "trace_id" and "class".
 */
package org.jalrenor.mc.logback.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class ServiceEntryAppPart {
    /**
     * Reuses the response entry's pattern so both entry kinds print timestamps the same way.
     */
    @JsonFormat(pattern = SaasResponseEntryPart.FORMAT)
    private Date dateTime;

    private String service;
    private String logLevel;
    @JsonProperty("trace_id")
    private String traceId;
    @JsonProperty("class")
    private String className;
    private String line;
    private String thread;
    private String message;
}
