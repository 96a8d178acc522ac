/*
 * Verifies an access token with a JPD and turns the answer into a JwtAccessToken.
 */
package org.jalrenor.mc.clients.auth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.mc.clients.DefaultJpdClient;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestException;

/**
 * Wraps a JPD client whose call carries the service token and retries.
 */
@RequiredArgsConstructor
public class AuthClient {
    private final DefaultJpdClient client;

    /**
     * Asks the platform about the token; a token it rejects (4xx) is invalid, any other failure is passed on.
     */
    public JwtAccessToken verifyToken(String token) throws InvalidTokenException {
        VerifiedToken verified;
        try {
            // Sent as {"token": ...} through call, so an unreachable platform is retried before
            // any failure reaches the catch.
            verified = client.call(RestCall.Method.POST, "api/v1/tokens/verify", Map.of("token", token), VerifiedToken.class);
        } catch (RestException e) {
            // 4xx becomes the checked InvalidTokenException, e.g. 401; 500, status 0 and other
            // codes are rethrown unchanged.
            if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                throw new InvalidTokenException("The platform rejected the token", e);
            }
            throw e;
        }
        // Null scopes become an empty list.
        return JwtAccessToken.builder()
                .tokenId(verified.getTokenId())
                .subject(verified.getSubject())
                .issuer(verified.getIssuer())
                .scopes(verified.getScopes() == null ? List.of() : verified.getScopes())
                .build();
    }

    /**
     * Read from token_id, subject, issuer and scopes.
     */
    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class VerifiedToken {
        String tokenId;
        String subject;
        String issuer;
        List<String> scopes;
    }
}
