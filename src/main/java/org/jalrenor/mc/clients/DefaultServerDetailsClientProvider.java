/*
 * Hands out server-details clients for any base URL; each reads the fixed path below through the
 * shared executor and waits at most the given timeout.
 */
package org.jalrenor.mc.clients;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.details.ServerDetailsClient;
import org.jalrenor.mc.clients.rest.RestExecutor;

@RequiredArgsConstructor
public class DefaultServerDetailsClientProvider implements ServerDetailsClientProvider {
    /**
     * Also used by LocalJpdClient.serverDetails, so both read the same path.
     */
    static final String SERVER_DETAILS_PATH = "api/v1/system/server_details";

    private final RestExecutor restExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final long asyncTimeoutMillis;

    @Override
    public ServerDetailsClient get(JpdBaseUrl baseUrl) {
        // A new client per call; unlike DefaultJpdClient it adds no token header and no retry.
        return new ServerDetailsClient(restExecutor, jpdUrlResolverFactory.create(baseUrl, SERVER_DETAILS_PATH), asyncTimeoutMillis);
    }
}
