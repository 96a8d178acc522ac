/*
 * Verifies a raw bearer token through the local client's auth API and wraps the result in an
 * authenticated AccessTokenAuthentication, or fails with a Spring bad-credentials error. It is
 * active in every profile except test.
 */
package org.jalrenor.mc.security;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.auth.InvalidTokenException;
import org.jalrenor.mc.common.security.TokenPrincipal;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@Profile("!test")
public class AccessTokenAuthenticationProvider implements AuthenticationProvider {
    private final JpdClients jpdClients;

    @Override
    public Authentication authenticate(String token) {
        try {
            // A token that fails verification surfaces as InvalidTokenException and is handled
            // below.
            JwtAccessToken accessToken = jpdClients.getLocal().auth().verifyToken(token);
            return new AccessTokenAuthentication(new TokenPrincipal(accessToken), Collections.emptyList(), true);
        } catch (InvalidTokenException e) {
            if (log.isDebugEnabled()) {
                log.debug("Access Token is not valid", e);
            }
            // Rethrowing as BadCredentialsException, which is an AuthenticationException, lets
            // AccessTokenFilter catch it and hand it to its entry point.
            throw new BadCredentialsException("Access Token is not valid", e);
        }
    }
}
