package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.details.ServerDetailsClient;

public interface ServerDetailsClientProvider {
    ServerDetailsClient get(JpdBaseUrl baseUrl);
}
