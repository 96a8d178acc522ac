/*
 * Immutable JSON payload describing this service instance. Jackson writes its fields in
 * snake_case, and it always emits a computed "type" taken from the mission-control service prefix,
 * while any "type" in incoming JSON is ignored.
 */
package org.jalrenor.mc.system.pub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.primitives.ServiceType;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(value = "type", allowGetters = true)
@Value
@Builder
public class SystemInfoResponse {
    String id;
    String url;
    String utcTimeOffset;
    String timeZoneId;

    @JsonProperty
    public String getType() {
        return ServiceType.MISSION_CONTROL.getServiceIdPrefix();
    }
}
