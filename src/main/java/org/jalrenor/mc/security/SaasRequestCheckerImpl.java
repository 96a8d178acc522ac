/*
 * Decides whether the current request comes from the SaaS side by looking at the issuer of the
 * current user's token.
 */
package org.jalrenor.mc.security;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.common.security.CurrentUserProvider;
import org.jalrenor.mc.saas.SaasRequestChecker;

@RequiredArgsConstructor
public class SaasRequestCheckerImpl implements SaasRequestChecker {
    private static final String SAAS_ISSUER = "jpay@";

    private final CurrentUserProvider currentUserProvider;

    @Override
    public boolean isSaas() {
        Optional<String> issuer = currentUserProvider.getCurrentTokenIssuer();
        // Only an issuer starting with "jpay@" counts. When there is no token issuer, the result
        // is false.
        return issuer.isPresent() && issuer.get().startsWith(SAAS_ISSUER);
    }
}
