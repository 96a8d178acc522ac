/*
 * Request body naming the license to release, read from JSON as name.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class ReleaseLicenseRequest {
    /**
     * Blank or missing names fail validation.
     */
    @NotBlank
    private String name;
}
