/*
 * Both checks apply one rule: the authentication's principal must be a TokenPrincipal that has the
 * required scope.
 */
package org.jalrenor.mc.serversecurity.service;

import java.text.MessageFormat;

import org.jalrenor.mc.common.security.TokenPrincipal;
import org.jalrenor.mc.service.exception.UnauthorizedServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Decides from the scopes of the caller's verified token. A refusal is an UnauthorizedServiceException (403).
 */
@Service
public class AuthorizationService {
    static final String ADMIN_SCOPE = "admin";
    /**
     * The admin scope does not satisfy assertServiceAdmin; each check looks only for its own
     * scope.
     */
    static final String SERVICE_ADMIN_SCOPE = "service_admin";

    public void assertAdmin(Authentication authentication) {
        assertScope(authentication, ADMIN_SCOPE);
    }

    public void assertServiceAdmin(Authentication authentication) {
        assertScope(authentication, SERVICE_ADMIN_SCOPE);
    }

    private void assertScope(Authentication authentication, String scope) {
        // A null authentication counts as having no token principal, so it is refused instead of
        // throwing NullPointerException.
        Object principal = authentication == null ? null : authentication.getPrincipal();
        if (!(principal instanceof TokenPrincipal) || !((TokenPrincipal) principal).hasScope(scope)) {
            // The token's subject names the user in the refusal. Without a token principal it
            // reads "User anonymous lacks the admin permission".
            String user = principal instanceof TokenPrincipal ? ((TokenPrincipal) principal).getSubject() : "anonymous";
            throw new UnauthorizedServiceException(MessageFormat.format("User {0} lacks the {1} permission", user, scope), null);
        }
    }
}
