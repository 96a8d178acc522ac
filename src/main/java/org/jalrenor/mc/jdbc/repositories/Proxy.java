/*
 * Mutable mc_proxy row as ProxyRepository builds it, with the id taken from the numeric column and
 * the password decrypted.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Proxy implements Entity {
    private EntityId id;
    private String host;
    private int port;
    private String username;
    private String password;
}
