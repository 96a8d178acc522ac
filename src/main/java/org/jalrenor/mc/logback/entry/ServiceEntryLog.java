/*
 * Turns a Logback event into a service log record. getServiceEntryAppPart fills a
 * ServiceEntryAppPart from the event's time, level, MDC map, first caller frame and thread, and
 * wraps it under the service log name. getFinalMessage supplies the message text, with any stack
 * trace added. The property order puts "log_name" before "app" in the output.
 */
package org.jalrenor.mc.logback.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.mc.logback.utils.SaasLogNames;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({ "log_name", "app" })
public class ServiceEntryLog {
    @JsonProperty("log_name")
    private String logName;
    private ServiceEntryAppPart app;

    // Needs caller data with at least one frame, because index 0 supplies both the class and the
    // line. If the MDC has no "trace-id" entry, traceId stays null.
    public static ServiceEntryLog getServiceEntryAppPart(ILoggingEvent event) {
        return ServiceEntryLog.builder()
                .logName(SaasLogNames.SERVICE_LOG.getLogName())
                .app(ServiceEntryAppPart.builder()
                        .dateTime(new Date(event.getTimeStamp()))
                        .service("jfmc")
                        .logLevel(event.getLevel().levelStr)
                        .traceId(event.getMDCPropertyMap().get("trace-id"))
                        .className(event.getCallerData()[0].getClassName())
                        .line(String.valueOf(event.getCallerData()[0].getLineNumber()))
                        .thread(event.getThreadName())
                        .message(getFinalMessage(event))
                        .build())
                .build();
    }

    // Appends the stack trace, when there is one, to the formatted message.
    public static String getFinalMessage(ILoggingEvent event) {
        String formattedMessage = event.getFormattedMessage();

        // Example: the message "Failed" with a thrown exception becomes "Failed", a line
        // separator, then the trace text. With no throwable, or a blank trace, the result is just
        // "Failed".
        return Optional.ofNullable(event.getThrowableProxy())
                .map(ThrowableProxyUtil::asString)
                .filter(StringUtils::isNotBlank)
                .map(s -> formattedMessage + CoreConstants.LINE_SEPARATOR + s)
                .orElse(formattedMessage);
    }
}
