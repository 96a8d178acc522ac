/*
 * Access to one JPD through four sub-clients, each built by the implementation on every accessor
 * call.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.auth.AuthClient;
import org.jalrenor.mc.clients.federation.FederationClient;
import org.jalrenor.mc.clients.license.LicenseClient;
import org.jalrenor.mc.clients.monitoring.MonitoringClient;

/**
 * Calls to one JPD, one accessor per sub-client.
 */
public interface JpdClient {
    AuthClient auth();

    FederationClient federation();

    MonitoringClient monitoring();

    LicenseClient license();
}
