/*
 * Holds a city, country code and coordinates; Lombok's builder and setters reject null in every
 * field.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
final class JpdLocation {
    @NonNull
    private String cityName;

    @NonNull
    private String countryCode;

    @NonNull
    private Double latitude;

    @NonNull
    private Double longitude;
}
