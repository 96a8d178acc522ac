/*
 * Request half of the request-log JSON, shared by incoming and outgoing records; lowercase naming
 * turns userAgent into useragent, trace-id is named explicitly, and callers set length to -1 when
 * unknown.
 */
package org.jalrenor.mc.logback.entry;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class SaasRequestEntryPart {
    private String client;
    private String userAgent;
    @JsonProperty("trace-id")
    private String traceId;
    private String user;
    private String method;
    private String path;
    private long length;
}
