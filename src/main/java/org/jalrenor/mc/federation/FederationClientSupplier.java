/*
 * Maps a JPD base URL to its FederationClient; a lambda can implement it.
 */
package org.jalrenor.mc.federation;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.federation.FederationClient;

@FunctionalInterface
public interface FederationClientSupplier {
    FederationClient get(JpdBaseUrl baseUrl);
}
