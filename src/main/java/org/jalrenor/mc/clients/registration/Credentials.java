/*
 * Turns what a caller gave into the Authorization header that RegistrationClient sends; the token
 * and password stay out of toString.
 */
package org.jalrenor.mc.clients.registration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * What a caller gave to reach a JPD: a token, a username/password pair, or nothing.
 */
@Value
@Builder
public class Credentials {
    @ToString.Exclude
    String token;
    String username;
    @ToString.Exclude
    String password;

    public static Credentials none() {
        return Credentials.builder().build();
    }

    /**
     * A non-blank token wins over the pair. With neither, the empty map adds no header. Example:
     * username a and password b give Basic YTpi.
     */
    Map<String, String> authorizationHeader() {
        if (token != null && !token.isBlank()) {
            return Map.of("Authorization", "Bearer " + token);
        }
        // Only null is checked, so empty strings still produce a Basic header.
        if (username != null && password != null) {
            String pair = username + ":" + password;
            return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        return Map.of();
    }
}
