/*
 * Holds a response's timestamp, length, status and duration for JSON output, with Jackson's
 * lower-case strategy naming dateTime as "datetime".
 */
package org.jalrenor.mc.logback.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class SaasResponseEntryPart {
    /**
     * The quoted 'Z' is printed as a literal letter, not computed from a time zone offset.
     */
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @JsonFormat(pattern = FORMAT)
    private Date dateTime;

    private long length;
    private String status;
    private long duration;
}
