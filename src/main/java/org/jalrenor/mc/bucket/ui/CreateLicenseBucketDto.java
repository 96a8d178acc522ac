/*
 * Unvalidated form of a license bucket's url, key and name, exchanged as snake-case JSON.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class CreateLicenseBucketDto {
    private String url;
    private String key;
    private String name;
}
