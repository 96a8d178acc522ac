/*
 * Hands out registration clients for legacy services on the legacy registration path, sending
 * through the executor named externalServiceRestExecutor with the caller's credentials.
 */
package org.jalrenor.mc.clients;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.jalrenor.mc.clients.registration.Credentials;
import org.jalrenor.mc.clients.registration.RegistrationClient;
import org.jalrenor.mc.clients.rest.RestExecutor;

/**
 * Clients for legacy (non-platform) services, reached with the credentials a caller gave.
 */
public class LegacyClientProvider {

    private final RestExecutor restExecutor;

    @Inject
    public LegacyClientProvider(@Named("externalServiceRestExecutor") RestExecutor restExecutor) {
        this.restExecutor = restExecutor;
    }

    /**
     * A new client per call; only the path differs from RemoteJpdClientProvider.
     */
    public RegistrationClient get(JpdBaseUrl baseUrl, Credentials credentials) {
        return new RegistrationClient(restExecutor, baseUrl, credentials, "api/mc/registration");
    }
}
