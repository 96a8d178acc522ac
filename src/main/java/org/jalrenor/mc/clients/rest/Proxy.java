/*
 * Proxy host, port and optional login; value equality makes it a client-cache key.
 */
package org.jalrenor.mc.clients.rest;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

@Value
@Builder
public class Proxy {
    String host;
    int port;
    String username;
    @ToString.Exclude
    String password;
}
