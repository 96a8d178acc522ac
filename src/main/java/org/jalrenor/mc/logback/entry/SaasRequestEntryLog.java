/*
 * Turns a logback event into a request-log record. The request and response parts are read from
 * MDC keys prefixed req. and res., and the record is serialized as JSON with log_name, request and
 * response in that order. Each part builder reads the event's MDC map on its own.
 */
package org.jalrenor.mc.logback.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.mc.logback.utils.SaasLogNames;

@Builder
@Getter
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "request", "response"})
public class SaasRequestEntryLog {
    @JsonProperty("log_name")
    private String logName;
    private SaasRequestEntryPart request;
    private SaasResponseEntryPart response;

    public static SaasRequestEntryLog getSaasRequestEntryLog(ILoggingEvent event) {
        return SaasRequestEntryLog.builder()
                .logName(SaasLogNames.REQUEST_LOG.getLogName())
                .request(getRequestEntryPart(event))
                .response(getResponseEntryPart(event))
                .build();
    }

    private static SaasRequestEntryPart getRequestEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasRequestEntryPart.builder()
                .traceId(map.get("trace-id"))
                .client(map.get("req.remoteAddress"))
                .user(map.get("req.username"))
                .method(map.get("req.method"))
                .path(map.get("req.uri"))
                .length(getLengthOrDefault(map, "req.contentLength", -1L))
                .userAgent(map.get("req.userAgent")).build();
    }

    private static SaasResponseEntryPart getResponseEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        // The status is read from req.status, not a res. key, and kept as a string; req.duration
        // must be present and numeric, since Long.parseLong throws NumberFormatException on null.
        return SaasResponseEntryPart.builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(getLengthOrDefault(map, "res.contentLength", -1L))
                .status(map.get("req.status"))
                .duration(Long.parseLong(map.get("req.duration"))).build();
    }

    // Parses a length from the MDC and falls back to defaultValue when the key is absent or holds
    // UNKNOWN: "512" gives 512, while "UNKNOWN" gives -1, as both callers pass. Any other
    // non-numeric text throws.
    private static long getLengthOrDefault(Map<String, String> map, String key, long defaultValue) {
        String valueIn = map.get(key);
        if (valueIn != null && !"UNKNOWN".equals(valueIn)) {
            return Long.parseLong(valueIn);
        }
        return defaultValue;
    }
}
