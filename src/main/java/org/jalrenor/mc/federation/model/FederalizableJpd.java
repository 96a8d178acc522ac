package org.jalrenor.mc.federation.model;

import java.net.URL;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.federation.CustomJpdUrlHelper;
import org.jalrenor.primitives.JpdId;

/**
 * A registered JPD as federation sees it; accessServiceId is null until its Access service is known.
 */
@Value
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class FederalizableJpd {
    /**
     * Equality and hash use jpdId only. Two snapshots of the same JPD with different names or URLs
     * are equal.
     */
    @EqualsAndHashCode.Include
    JpdId jpdId;
    String name;
    JpdBaseUrl baseUrl;
    String accessServiceId;
    String customJpdUrl;

    /**
     * The URL other JPDs use to reach this one: its custom URL, or else its base URL.
     */
    public URL getFederationUrl() {
        // A set custom URL is always used, even a blank one. A URL that cannot be parsed throws
        // IllegalArgumentException instead of falling back to the base URL.
        return CustomJpdUrlHelper.of(customJpdUrl != null ? customJpdUrl : baseUrl.getRawValue());
    }
}
