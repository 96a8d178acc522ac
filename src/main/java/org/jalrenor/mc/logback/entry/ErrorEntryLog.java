/*
 * JSON shape for the error log: a log name and an app part, with lowercased property names and
 * log_name written first. The static factory builds a ServiceEntryLog, not this type, and fills
 * its app part from a logback event.
 */
package org.jalrenor.mc.logback.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.mc.logback.utils.SaasLogNames;

@Builder
@Getter
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "app"})
public class ErrorEntryLog {
    @JsonProperty("log_name")
    private String logName;

    private ServiceEntryAppPart app;

    // Reads the trace id from the MDC key trace-id, null when absent, and the class and line from
    // the first caller-data frame; an event without caller data makes the index 0 access throw.
    public static ServiceEntryLog getErrorEntryAppPart(ILoggingEvent event) {
        return ServiceEntryLog
                .builder()
                .logName(SaasLogNames.ERROR_LOG.getLogName())
                .app(ServiceEntryAppPart
                        .builder()
                        .dateTime(new Date(event.getTimeStamp()))
                        .service("jfmc")
                        .logLevel(event.getLevel().levelStr)
                        .traceId(event.getMDCPropertyMap().get("trace-id"))
                        .className(event.getCallerData()[0].getClassName())
                        .line(String.valueOf(event.getCallerData()[0].getLineNumber()))
                        .thread(event.getThreadName())
                        .message(ServiceEntryLog.getFinalMessage(event)).build())
                .build();
    }
}
