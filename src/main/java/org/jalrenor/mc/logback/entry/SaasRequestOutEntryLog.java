/*
 * Builds the log record for an outgoing request from a logback event, reading MDC keys prefixed
 * out.req. and out.res. The factory returns a SaasRequestEntryLog, so the JSON shape matches the
 * incoming-request record and only the log name REQUEST_OUT_LOG tells them apart. The fields of
 * this class are never filled by that factory.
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
public class SaasRequestOutEntryLog {
    @JsonProperty("log_name")
    private String logName;
    private SaasRequestEntryPart request;
    private SaasResponseEntryPart response;

    public static SaasRequestEntryLog getSaasRequestOutEntryLog(ILoggingEvent event) {
        return SaasRequestEntryLog.builder()
                .logName(SaasLogNames.REQUEST_OUT_LOG.getLogName())
                .request(getRequestOutEntryPart(event))
                .response(getResponseOutEntryPart(event))
                .build();
    }

    // Fills the shared request part from out.req. keys; the path comes from out.req.url, where the
    // incoming record reads req.uri.
    private static SaasRequestEntryPart getRequestOutEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasRequestEntryPart.builder()
                .traceId(map.get("trace-id"))
                .client(map.get("out.req.remoteAddress"))
                .user(map.get("out.req.username"))
                .method(map.get("out.req.method"))
                .path(map.get("out.req.url"))
                .length(getLengthOrDefault(map, "out.req.contentLength", -1L))
                .userAgent(map.get("out.req.userAgent")).build();
    }

    private static SaasResponseEntryPart getResponseOutEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        // out.req.duration must be set and numeric, since Long.parseLong throws on null; the
        // status is taken from out.req.status as a string.
        return SaasResponseEntryPart.builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(getLengthOrDefault(map, "out.res.contentLength", -1L))
                .status(map.get("out.req.status"))
                .duration(Long.parseLong(map.get("out.req.duration"))).build();
    }

    // Same parsing as for incoming requests: an absent key or UNKNOWN gives defaultValue, so
    // "UNKNOWN" gives -1 and "2048" gives 2048; other text throws NumberFormatException.
    private static long getLengthOrDefault(Map<String, String> map, String key, long defaultValue) {
        String valueIn = map.get(key);
        if (valueIn != null && !"UNKNOWN".equals(valueIn)) {
            return Long.parseLong(valueIn);
        }
        return defaultValue;
    }
}
