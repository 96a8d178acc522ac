/*
 * Spring Security authentication object that carries a token principal. The shown provider builds
 * it with authenticated set to true once the token is verified. The username and issuer are read
 * straight from that principal.
 */
package org.jalrenor.mc.security;

import java.util.Collection;
import java.util.Collections;

import lombok.EqualsAndHashCode;

import org.jalrenor.mc.common.security.TokenPrincipal;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

@EqualsAndHashCode(callSuper = true)
public class AccessTokenAuthentication extends AbstractAuthenticationToken {
    private final TokenPrincipal principal;

    /**
     * Authorities go to the superclass before the flag is set. The shown provider always passes an
     * empty list.
     */
    AccessTokenAuthentication(TokenPrincipal principal, Collection<? extends GrantedAuthority> authorities,
                              boolean authenticated) {
        super(authorities);
        this.principal = principal;
        this.setAuthenticated(authenticated);
    }

    AccessTokenAuthentication(TokenPrincipal principal) {
        this(principal, Collections.emptyList(), false);
    }

    @Override
    public Object getCredentials() {
        // No credentials are kept, because the token is represented only by its principal.
        return null;
    }

    @Override
    public TokenPrincipal getPrincipal() {
        return principal;
    }

    public String getUsername() {
        return principal.getSubject();
    }

    public String getIssuer() {
        return principal.getIssuer();
    }
}
