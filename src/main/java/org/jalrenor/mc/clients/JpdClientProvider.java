/*
 * Maps a JPD base URL to a client; JpdClients implements it.
 */
package org.jalrenor.mc.clients;

public interface JpdClientProvider {
    JpdClient get(JpdBaseUrl baseUrl);
}
