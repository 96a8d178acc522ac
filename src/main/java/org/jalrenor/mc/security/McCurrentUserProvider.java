/*
 * Reads the current thread's Spring Security context. It exposes the user name and token issuer
 * only when the authentication there is an AccessTokenAuthentication.
 */
package org.jalrenor.mc.security;

import java.util.Optional;

import org.jalrenor.mc.common.security.CurrentUserProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the current request, as the access token filter put it in the security context.
 */
public class McCurrentUserProvider implements CurrentUserProvider {

    @Override
    public Optional<String> getCurrentUserName() {
        return currentAuthentication().map(AccessTokenAuthentication::getUsername);
    }

    @Override
    public Optional<String> getCurrentTokenIssuer() {
        // A null issuer maps to an empty Optional, as does a null user name above.
        return currentAuthentication().map(AccessTokenAuthentication::getIssuer);
    }

    private Optional<AccessTokenAuthentication> currentAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No authentication, or any other type, gives empty. Both getters then return empty
        // instead of throwing for anonymous or otherwise authenticated requests.
        return authentication instanceof AccessTokenAuthentication
                ? Optional.of((AccessTokenAuthentication) authentication)
                : Optional.empty();
    }
}
