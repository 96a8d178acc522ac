package org.jalrenor.mc.common.security;

import java.security.Principal;
import java.util.Set;

import lombok.Value;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * The user of a verified access token: who (subject), who issued the token, and what it may do (scopes).
 */
@Value
public class TokenPrincipal implements Principal {
    String subject;
    String issuer;
    Set<String> scopes;

    public TokenPrincipal(JwtAccessToken token) {
        this.subject = token.getSubject();
        this.issuer = token.getIssuer();
        // Set.copyOf gives an unmodifiable snapshot. It throws if the token's scopes are null or
        // contain a null.
        this.scopes = Set.copyOf(token.getScopes());
    }

    public boolean hasScope(String scope) {
        return scopes.contains(scope);
    }

    @Override
    public String getName() {
        // The subject serves as the principal's name.
        return subject;
    }
}
