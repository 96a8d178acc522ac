/*
 * Immutable value holding a required, length-capped service id and URL, read and written as JSON
 * with snake_case names such as service_id.
 */
package org.jalrenor.mc.service.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jalrenor.mc.persistence.entity.JfmcInfo;
import org.jalrenor.mc.util.FieldLengthConstants;

@Value
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BucketJfmcInfo {
    @NotBlank
    @Size(max = FieldLengthConstants.SERVICE_ID)
    String serviceId;

    @NotBlank
    @Size(max = FieldLengthConstants.URL)
    String url;

    /**
     * Copies both fields from the persistence entity; the constraints above are not checked here.
     */
    BucketJfmcInfo(JfmcInfo jfmcInfo) {
        this.serviceId = jfmcInfo.getServiceId();
        this.url = jfmcInfo.getUrl();
    }
}
